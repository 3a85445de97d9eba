package se.ralbevex.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.ralbevex.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.23.1";
  public static final int VERSION_CODE = 271;
}
