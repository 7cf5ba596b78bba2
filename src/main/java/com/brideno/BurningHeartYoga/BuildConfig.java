package com.brideno.BurningHeartYoga;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
