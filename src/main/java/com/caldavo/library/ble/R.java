package com.caldavo.library.ble;

public final class R {

  private R() {
    // intentionally empty
  }

  public static final class string {
    private string() {}

    public static final int app_name = 2131493303;
  }
}
