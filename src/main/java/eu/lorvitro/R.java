package eu.lorvitro;

/** Application resource IDs used by the compiled app. */
public final class R {

  private R() {}

  public static final class color {

    public static int ic_launcher_background = 0x7f020004;

    private color() {}
  }

  public static final class drawable {

    public static int ic_launcher_foreground = 0x7f040007;

    public static int ic_notification = 0x7f040008;

    private drawable() {}
  }

  public static final class mipmap {

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;

    private mipmap() {}
  }

  public static final class string {

    public static int accessibility_service_description = 0x7f090000;

    public static int vig_audit = 0x7f090001;

    public static int app_name = 0x7f090002;

    private string() {}
  }

  public static final class style {

    public static int Theme_Blocker = 0x7f0a000a;

    private style() {}
  }

  public static final class xml {

    public static int accessibility_service_config = 0x7f0c0000;

    public static int device_admin = 0x7f0c0001;

    private xml() {}
  }
}
