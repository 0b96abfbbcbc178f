package dev.zalsazo.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "dev.zalsazo.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.2.23";
  public static final int VERSION_CODE = 28;
  public static final String ZALSAZO_API_BASE_URL = "https://api.service.example";
}
