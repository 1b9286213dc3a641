package project.android.ftdjni;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
