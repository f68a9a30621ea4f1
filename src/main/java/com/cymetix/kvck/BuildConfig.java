package com.cymetix.kvck;

public final class BuildConfig {

  // Fields from default config.
  public static final String APPLICATION_ID = "com.cymetix.kvck";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = Boolean.parseBoolean("false");

  public static final int VERSION_CODE = 15;

  public static final String VERSION_NAME = "1.0.13";
}
