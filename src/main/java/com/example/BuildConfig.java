package com.example;

/**
 * Automatic constants of BuildConfig to inject and forward at build time
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.aistudio.ovosmolesradio.uqvzpt";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  /** Gemini API key. */
  public static final String GEMINI_API_KEY = "MY_GEMINI_API_KEY";
}
