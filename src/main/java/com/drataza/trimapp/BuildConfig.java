package com.drataza.trimapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
