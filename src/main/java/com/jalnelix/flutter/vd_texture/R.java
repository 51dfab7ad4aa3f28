package com.jalnelix.flutter.vd_texture;

public final class R {

  public static final class drawable {
    private drawable() {}

    public static final int wdb_app_logo=0x66020000;
  }
}
