/*
 * Navigation callback the splash presenter uses to open the next screen.
 */
package com.dalsanix.connect.mvp.splash;

public interface SplashView {
    void navigateToActivity (Class klass);
}
