package io.github.quatetix.contacts;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int ic_aurora_background = 2131034114;

    public static int ic_aurora_foreground = 2131034115;

    public static int ic_aurora_monochrome = 2131034116;

    public static int ic_aurora_notification = 2131034117;

    private drawable() {
    }
  }

  public static final class mipmap {
    public static int ic_aurora = 2131296256;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131361793;

    private string() {
    }
  }

  public static final class style {
    public static int Theme_Aurora = 2131427337;

    private style() {
    }
  }

  public static final class xml {
    public static int authenticator = 2131558400;

    public static int contacts = 2131558401;

    public static int data_extraction_rules = 2131558402;

    public static int file_paths = 2131558403;

    public static int sync_adapter = 2131558404;

    private xml() {
    }
  }
}
