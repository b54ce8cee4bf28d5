package org.gc.goddess.baidu;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
