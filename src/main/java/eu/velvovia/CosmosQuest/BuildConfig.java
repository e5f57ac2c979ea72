package eu.velvovia.CosmosQuest;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "eu.velvovia.CosmosQuest";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 1413993;

  public static final String VERSION_NAME = "3.30.0";
}
