package tech.jaldaza.smartkhata;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "tech.jaldaza.smartkhata";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 40;
  public static final String VERSION_NAME = "1.1.29";
  public static final String DEFAULT_BASE_URL = "https://ledger.example/api/v1";
}
