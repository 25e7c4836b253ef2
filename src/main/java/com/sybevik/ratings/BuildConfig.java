package com.sybevik.ratings;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
