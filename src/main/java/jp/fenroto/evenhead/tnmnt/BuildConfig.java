package jp.fenroto.evenhead.tnmnt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.fenroto.evenhead.tnmnt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 15100;
  public static final String VERSION_NAME = "1.51.00";
  public static final long BUILD_TIME = 1738744363178L;
}
