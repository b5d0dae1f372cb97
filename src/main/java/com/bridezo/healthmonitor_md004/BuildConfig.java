package com.bridezo.healthmonitor_md004;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
