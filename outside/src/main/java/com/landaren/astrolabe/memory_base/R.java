package com.landaren.astrolabe.memory_base;

public final class R {
  private R() {}
}
