package com.pelrilin.android.application.cameraportal;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
