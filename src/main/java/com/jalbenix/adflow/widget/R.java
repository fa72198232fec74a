package com.jalbenix.adflow.widget;

public final class R {
  private R() {}
}
