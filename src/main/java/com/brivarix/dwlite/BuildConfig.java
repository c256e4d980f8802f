package com.brivarix.dwlite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
