package selvenia.tool.com;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "selvenia.tool.com";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 946;
  public static final String VERSION_NAME = "v9.46";
}
