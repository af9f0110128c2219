package com.talritec.studio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talritec.studio";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 127;
  public static final String VERSION_NAME = "0.11.1";
  public static final String DOMINIO = "app.example";
  public static final String INICIO = "https://app.example/#hoy";
}
