package jp.co.fenrovex.bsd.easyphotoprinteditor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.co.fenrovex.bsd.easyphotoprinteditor";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.10.5";
  public static final int VERSION_CODE = 1100505;
}
