package com.rendario.totalfootball.global;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rendario.totalfootball.global";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gp";
  public static final int VERSION_CODE = 2005109;
  public static final String VERSION_NAME = "2.5.109";
}
