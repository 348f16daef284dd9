package com.dalbenor.books;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dalbenor.books";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.6.5";
  public static final int VERSION_CODE = 605;
  public static final String RVRH_BASE_URL = "https://bookshelf.example";
}
