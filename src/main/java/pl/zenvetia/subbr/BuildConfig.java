package pl.zenvetia.subbr;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
