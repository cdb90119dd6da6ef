package config;

/** Build settings. This build is a release build, so debug-only behaviour stays off. */
public final class AppConfig {
    public static final AppConfig INSTANCE = new AppConfig();

    private AppConfig() {
    }

    /**
     * Always false, so every check on it takes the release path.
     */
    public boolean isDebug() {
        return false;
    }
}
