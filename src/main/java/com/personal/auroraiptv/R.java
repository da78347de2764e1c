package com.personal.auroraiptv;

public final class R {
  private R() {
  }

  public static final class color {
    public static int launcher_background = 2131034138;

    private color() {
    }
  }

  public static final class drawable {
    public static int app_banner = 2131165187;

    public static int app_icon_foreground = 2131165188;

    public static int app_logo_full = 2131165189;

    public static int app_logo_mark = 2131165190;

    public static int launcher_foreground = 2131165325;

    public static int livetv = 2131165328;

    public static int movies = 2131165330;

    public static int shows = 2131165351;

    private drawable() {
    }
  }

  public static final class font {
    public static int manrope = 2131230720;

    public static int mozilla_text_bold = 2131230721;

    public static int mozilla_text_medium = 2131230722;

    public static int mozilla_text_regular = 2131230723;

    public static int mozilla_text_semibold = 2131230724;

    public static int source_sans_3_bold = 2131230726;

    public static int source_sans_3_medium = 2131230727;

    public static int source_sans_3_regular = 2131230728;

    public static int source_sans_3_semibold = 2131230729;

    private font() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;

    public static int ic_launcher_round = 2131492865;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name = 2131689478;

    private string() {
    }
  }

  public static final class style {
    public static int AppTheme = 2131755008;

    private style() {
    }
  }

  public static final class xml {
    public static int network_security_config = 2131886082;

    private xml() {
    }
  }
}
