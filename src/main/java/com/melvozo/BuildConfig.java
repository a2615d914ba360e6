package com.melvozo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
