package caldavo.devcomponent.ga_android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
