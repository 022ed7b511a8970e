package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.dalsanix.connect.glide.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor would generate for MyAppGlideModule, written by hand because
 * the build runs no annotation processors. Glide finds this class by name through reflection and
 * takes its request manager factory, so Glide.with hands out CustomRequestManager.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Every callback is handed on to this one module.
     */
    private final MyAppGlideModule appGlideModule;

    /**
     * Glide 4.8 creates this through its no-argument constructor.
     */
    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new MyAppGlideModule();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    public Set<Class<?>> getExcludedModuleClasses() {
        // No library module is excluded.
        return Collections.emptySet();
    }

    /**
     * Glide calls this package-private method, which is why this class sits in com.bumptech.glide.
     */
    @NonNull
    @Override
    GeneratedRequestManagerFactory getRequestManagerFactory() {
        // A new factory on every call; it keeps no state.
        return new GeneratedRequestManagerFactory();
    }
}
