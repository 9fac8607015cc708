package pl.pridaro.esystaxi.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pl.devcode.cabapp.client.cabthree";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gto";
  public static final int VERSION_CODE = 450102;
  public static final String VERSION_NAME = "22.45.01";
  public static final String URL = "https://order.ridehub.example/gto/";
}
