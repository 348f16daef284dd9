package com.dalbenor.books;

/* AUTO-GENERATED FILE.  DO NOT MODIFY. */

public final class R {
  private R() {}

  public static final class style {
    public static int Theme_RVRHBooks = 0x7f090007;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0b0000;
    private xml() {}
  }
}
