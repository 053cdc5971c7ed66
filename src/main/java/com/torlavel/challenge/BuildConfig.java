/**
 * Written by hand in place of the BuildConfig that the Android build generates (this Maven build
 * generates none), with the fields the code reads.
 */
package com.torlavel.challenge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torlavel.challenge";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "play";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // Fields from product flavor: play
  public static final String PLATFORM = "phone";
}
