package top.bravebex.campus;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "top.bravebex.campus";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.4.48";
    public static final int VERSION_CODE = 167;
    public static final String API_BASE = "https://campus.example";
    public static final String UPDATE_BASE = "https://campus.example";
    public static final String UPDATE_PATH = "/updates/manifest.json";
}
