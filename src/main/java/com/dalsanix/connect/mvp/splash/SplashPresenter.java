/*
 * Startup steps the splash view delegates: crash reporting, video logging, delayed navigation.
 */
package com.dalsanix.connect.mvp.splash;

public interface SplashPresenter {
    void configureCrashlytics();

    void configureTwilio();

    void startSplashTimer();
}
