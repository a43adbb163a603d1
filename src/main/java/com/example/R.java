package com.example;

/**
 * Resources lookup class.
 */
public final class R {
  
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int android_auto_mockup_1782119972923 = 2130968577;
    public static int ic_facebook = 2130968584;
    public static int ic_instagram = 2130968585;
    public static int ic_launcher_background = 2130968586;
    public static int ic_launcher_foreground = 2130968587;
    public static int img_logo_ovos_moles_transparent = 2130968588;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_radio = 2131230721;
    public static int ic_launcher_radio_round = 2131230722;
    public static int ic_launcher_round = 2131230723;
  }

  public static final class string {
    private string() {}
    public static int app_name = 2131296257;
  }

  public static final class xml {
    private xml() {}
    public static int automotive_app_desc = 2131492864;
  }
}
