package com.garronex.dispatch;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int bg = 2130837506;
    public static int ember = 2130837509;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2130968585;
    public static int ic_launcher_foreground = 2130968586;
    public static int ic_notification = 2130968591;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_round = 2131230721;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131296259;
  }
  public static final class style {
    private style() {}
    public static int Theme_LaurelDispatch = 2131361807;
  }
  public static final class xml {
    private xml() {}
    public static int file_paths = 2131492864;
  }
}
