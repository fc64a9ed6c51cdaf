package kr.bririfen.com.aprogen.dragonrajaorigin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.bririfen.com.aprogen.dragonrajaorigin";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 782;
  public static final String VERSION_NAME = "7.8.2";
}
