package com.landaren.accountoverseasdk;

public final class R {
  private R() {}

  public static final class color {
    public static int mys_blue = 0x7f050069;

    public static int porte_os_gray_0 = 0x7f05006d;

    public static int rect_gray = 0x7f050076;

    public static int rect_toast = 0x7f050077;

    public static int text_normal = 0x7f050084;

    public static int text_tab = 0x7f050085;

    public static int white = 0x7f05009f;

    private color() {}
  }

  public static final class drawable {
    public static int back = 0x7f070050;

    public static int close = 0x7f07005a;

    public static int porte_os_bottom_rect = 0x7f0700ac;

    public static int shared_rect_toast = 0x7f0700ae;

    private drawable() {}
  }

  public static final class id {
    public static int toast_text = 0x7f08015a;

    private id() {}
  }

  public static final class layout {
    public static int shared_toast_common = 0x7f0b0046;

    private layout() {}
  }
}
