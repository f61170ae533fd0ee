package com.quavidor.dl2000;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
