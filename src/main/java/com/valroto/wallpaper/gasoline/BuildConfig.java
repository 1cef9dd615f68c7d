package com.valroto.wallpaper.gasoline;

public final class BuildConfig
{
  // true if built in debug mode
  public final static boolean DEBUG = true;
}
