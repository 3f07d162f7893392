package com.mivorio.dev241278.app329489;

/**
 * Holds the single instance of AppSingleton.
 */
public final class AppSingleton {

  private AppSingleton() { } // Prevent external instantiation

  /**
   * Class initialization runs once, on first access to INSTANCE, which creates it.
   */
  static final class Holder {
      public static final AppSingleton INSTANCE = new AppSingleton();
  }

}
