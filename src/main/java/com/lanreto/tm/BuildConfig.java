package com.lanreto.tm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
