package io.github.ixveren.jiarenxia;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jiarenxia.app.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 63;
  public static final String VERSION_NAME = "2.4.5-debug";
  public static final String TAP_AID = "F04A52580001";
  public static final String DEMO_ROLE = "";
}
