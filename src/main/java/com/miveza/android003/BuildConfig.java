package com.miveza.android003;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
