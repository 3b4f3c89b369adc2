package in.delight.sonicvision;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "in.delight.testing.sonicvision";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "letstest";
  public static final int VERSION_CODE = 93;
  public static final String VERSION_NAME = "0.6.1.0 Alpha";
}
