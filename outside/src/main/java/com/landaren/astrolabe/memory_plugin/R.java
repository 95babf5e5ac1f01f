package com.landaren.astrolabe.memory_plugin;

public final class R {
  private R() {}
}
