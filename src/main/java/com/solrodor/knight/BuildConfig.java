package com.solrodor.knight;

/**
 * Build constants, in the form Android's build generates them; values match the manifest.
 * BASE_VOICE: when set, the app switches audio to in-call mode and raises the volume (SFKnightApplication.setupAudio).
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solrodor.knight";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final boolean BASE_VOICE = false;
}
