package jp.co.zensavia.stc.sdk.cmhd.service;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.zensavia.stc.sdk.cmhd.service";
  @Deprecated public static final String APPLICATION_ID = "jp.co.zensavia.stc.sdk.cmhd.service";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cloudZaoWeb";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String ZRMS_HOST = "zrms.example";
}
