package io.branch.engage.conduit.common;

public final class BuildConfig {
    public static final String LIBRARY_PACKAGE_NAME = "io.branch.engage.conduit.common";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.2.3-source-rc.2";
    public static final String BUILD_TYPE = "release";
    public static final long BUILD_TIMESTAMP = 1722396332070L;
}
