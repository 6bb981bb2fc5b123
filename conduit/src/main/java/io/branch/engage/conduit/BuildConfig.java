package io.branch.engage.conduit;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "io.branch.engage.conduit";
  public static final String BUILD_TYPE = "release";
  public static final long BUILD_TIMESTAMP = 1714445717342l;
  public static final String VERSION_NAME = "0.2.3-pocketcasts.4";
}
