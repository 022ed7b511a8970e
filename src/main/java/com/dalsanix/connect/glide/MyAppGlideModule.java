/*
 * Extends AppGlideModule without overriding anything, so Glide's default settings apply.
 */
package com.dalsanix.connect.glide;

import com.bumptech.glide.module.AppGlideModule;

public final class MyAppGlideModule extends AppGlideModule {

}
