package kr.co.zendero.easycarda;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "kr.co.zendero.easycarda";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.0.5.7";
  public static final int VERSION_CODE = 57;
}
