package com.drarara.notemngr;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
