package com.garretor.droidsounde;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
