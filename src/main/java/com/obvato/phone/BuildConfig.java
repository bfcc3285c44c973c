package com.obvato.phone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obvato.phone";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.28";
  public static final int VERSION_CODE = 43;

  public static final String SITE_HOST = "site.example";
  public static final String SITE_HOST_EN = "site-en.example";
  public static final boolean ENFORCE_LICENSE = true;

  public static final String DEVICE_PLATFORM = "android";
  public static final String LICENSE_PUBLIC_KEY = "izfcADd30hdrirOfas2KPjJnhad/io/6NZOekuqgvGc=";
}
