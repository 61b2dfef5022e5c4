package com.dorsara.libstream;

public final class R {
  private R() {}
}
