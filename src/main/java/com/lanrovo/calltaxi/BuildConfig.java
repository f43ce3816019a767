package com.lanrovo.calltaxi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
