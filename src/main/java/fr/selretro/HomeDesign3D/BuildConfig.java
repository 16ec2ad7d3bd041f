package fr.selretro.HomeDesign3D;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.selretro.HomeDesign3D";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 834;
  public static final String VERSION_NAME = "5.4.1";
}
