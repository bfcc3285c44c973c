package com.obvato.phone;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int ic_launcher_background = 0x7f050039;
    public static int splash = 0x7f050056;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_stat_vpn = 0x7f07005d;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_fg = 0x7f0c0001;
  }

  public static final class string {
    private string() {}
    public static int app_name = 0x7f0d001c;
  }

  public static final class style {
    private style() {}
    public static int Theme_Contour = 0x7f0e010f;
  }

  public static final class xml {
    private xml() {}
    public static int data_extraction_rules = 0x7f100000;
  }
}
