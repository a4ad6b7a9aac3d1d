package com.draroza.tasks;

public final class BuildConfig {
    public static final int VERSION_CODE = 132;
}
