package selvenia.tool.com;

public final class R {
  private R() {}

  public static final class color {
    public static int black=0x7f050021;
    public static int ic_launcher_background=0x7f050060;
    public static int purple_200=0x7f0502f9;
    public static int purple_500=0x7f0502fa;
    public static int purple_700=0x7f0502fb;
    public static int teal_200=0x7f050308;
    public static int teal_700=0x7f050309;
    public static int white=0x7f05030e;

    private color() {}
  }

  public static final class drawable {
    public static int bale_logo=0x7f070079;
    public static int ic_launcher_background=0x7f070091;
    public static int ic_launcher_foreground=0x7f070092;
    public static int minerpool_logo=0x7f0700b1;
    public static int phone_logo=0x7f0700e5;
    public static int rubika_logo=0x7f0700e6;
    public static int telegram_logo=0x7f0700e7;
    public static int website_logo=0x7f0700eb;
    public static int whatsapp_logo=0x7f0700ec;

    private drawable() {}
  }

  public static final class font {
    public static int peydaweb_regular=0x7f080000;

    private font() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0e0000;
    public static int ic_launcher_foreground=0x7f0e0001;
    public static int ic_launcher_round=0x7f0e0002;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f10001c;
    public static int monitoring_notification_channel=0x7f10009d;
    public static int monitoring_notification_text=0x7f10009e;
    public static int monitoring_notification_title=0x7f10009f;

    private string() {}
  }

  public static final class style {
    public static int Theme_ToolMiner=0x7f110279;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules=0x7f130000;
    public static int data_extraction_rules=0x7f130001;

    private xml() {}
  }
}
