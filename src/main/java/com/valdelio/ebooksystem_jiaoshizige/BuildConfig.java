package com.valdelio.ebooksystem_jiaoshizige;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
