package com.dalnevex.bible;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int ic_launcher_background = 2131034208;

    public static int purple_200 = 2131035044;

    public static int purple_500 = 2131035045;

    public static int purple_700 = 2131035046;

    public static int teal_200 = 2131035059;

    public static int teal_700 = 2131035060;

    public static int white = 2131035063;
  }

  public static final class drawable {
    private drawable() {}

    public static int bibleicon = 2131165306;

    public static int button_3d_background = 2131165315;

    public static int ic_launcher_background = 2131165335;

    public static int ic_launcher_foreground = 2131165336;

    public static int splash_transparent_icon = 2131165420;

    public static int start_button_oval = 2131165421;
  }

  public static final class id {
    private id() {}

    public static int adminUnlockView = 2131230792;

    public static int constraintLayout = 2131230852;

    public static int dialogMessage = 2131230878;

    public static int startBtn = 2131231158;

    public static int startPage = 2131231160;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int dialog_message = 2131427373;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_background = 2131558401;

    public static int ic_launcher_foreground = 2131558402;

    public static int ic_launcher_round = 2131558403;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;

    public static int bible_backend_api_key = 2131689502;

    public static int bible_backend_base_url = 2131689503;
  }

  public static final class style {
    private style() {}

    public static int LaunchTheme = 2131755308;

    public static int appTheme = 2131756248;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int device_admin_receiver = 2131886082;
  }
}
