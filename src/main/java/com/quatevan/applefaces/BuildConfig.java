package com.quatevan.applefaces;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
