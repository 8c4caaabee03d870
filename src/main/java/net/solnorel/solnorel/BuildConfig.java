package net.solnorel.solnorel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.solnorel.solnorel";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 99;
  public static final String VERSION_NAME = "99.0";
}
