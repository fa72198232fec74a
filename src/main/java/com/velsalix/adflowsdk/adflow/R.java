package com.velsalix.adflowsdk.adflow;

public final class R {
  private R() {}

  public static final class id {
    public static int wvPopup = 2131362826;

    public static int cvHeader = 2131362144;

    public static int imgCancel = 2131362366;

    public static int tvTitle = 2131362780;

    public static int tvDone = 2131362779;

    public static int linearLayout = 2131362397;

    private id() {}
  }

  public static final class layout {
    public static int item_popup_window = 2131558505;

    private layout() {}
  }

  public static final class drawable {
    public static int ic_new_close = 2131231121;

    public static int ic_cancel = 2131231108;

    private drawable() {}
  }

  public static final class string {
    public static int done = 2131951773;

    private string() {}
  }

  public static final class color {
    public static int black = 2131099682;

    public static int white = 2131100622;

    private color() {}
  }
}
