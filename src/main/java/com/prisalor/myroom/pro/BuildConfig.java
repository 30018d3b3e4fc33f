package com.prisalor.myroom.pro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
