/*
 * Gives Glide request options a chainable type of its own. Static factory methods start a new
 * AppRequestOptions with one setting, and every overriding instance method calls the
 * RequestOptions version and casts the result back, so a chain keeps returning AppRequestOptions.
 * Six shared presets are built once, on first request, and kept in static fields. They are
 * auto-cloned, so a caller that chains more settings onto a preset gets a changed copy and the
 * shared preset stays as it was.
 */
package com.dalsanix.connect.glide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose methods return this type so calls can be chained.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Cached shared instances, built lazily on first use.
     */
    private static AppRequestOptions centerCropTransform;

    private static AppRequestOptions centerInsideTransform;

    private static AppRequestOptions circleCropTransform;

    private static AppRequestOptions fitCenterTransform;

    private static AppRequestOptions noAnimation;

    private static AppRequestOptions noTransformation;

    /**
     * Builds a new instance on every call, unlike the cached presets, since the result depends on
     * the argument.
     */
    public static AppRequestOptions bitmapTransform(Transformation<Bitmap> transformation) {
        return new AppRequestOptions().transform(transformation);
    }

    public static AppRequestOptions centerCropTransform() {
        // The first call builds the preset and stores it, and later calls return that same object.
        // autoClone comes last: set before centerCrop, the crop would be applied to a copy rather
        // than to the stored instance.
        if (centerCropTransform == null) {
            centerCropTransform = new AppRequestOptions().centerCrop().autoClone();
        }
        return centerCropTransform;
    }

    public static AppRequestOptions centerInsideTransform() {
        // Same lazy, auto-cloned pattern; centerInside scales an image down to fit inside the
        // target and leaves smaller images at their size.
        if (centerInsideTransform == null) {
            centerInsideTransform = new AppRequestOptions().centerInside().autoClone();
        }
        return centerInsideTransform;
    }

    public static AppRequestOptions circleCropTransform() {
        // Same pattern; the result is cropped to a circle.
        if (circleCropTransform == null) {
            circleCropTransform = new AppRequestOptions().circleCrop().autoClone();
        }
        return circleCropTransform;
    }

    /**
     * Fixes the resource class the load decodes to, for example Bitmap.class.
     */
    public static AppRequestOptions decodeTypeOf(Class<?> resourceClass) {
        return new AppRequestOptions().decode(resourceClass);
    }

    public static AppRequestOptions diskCacheStrategyOf(DiskCacheStrategy diskCacheStrategy) {
        return new AppRequestOptions().diskCacheStrategy(diskCacheStrategy);
    }

    public static AppRequestOptions downsampleOf(DownsampleStrategy strategy) {
        return new AppRequestOptions().downsample(strategy);
    }

    public static AppRequestOptions encodeFormatOf(Bitmap.CompressFormat format) {
        return new AppRequestOptions().encodeFormat(format);
    }

    /**
     * The quality value goes to Bitmap compression when an encoded result is written, on Android's
     * 0 to 100 scale.
     */
    public static AppRequestOptions encodeQualityOf(int quality) {
        return new AppRequestOptions().encodeQuality(quality);
    }

    /**
     * errorId is a drawable resource id shown when the load fails.
     */
    public static AppRequestOptions errorOf(int errorId) {
        return new AppRequestOptions().error(errorId);
    }

    public static AppRequestOptions errorOf(Drawable errorDrawable) {
        return new AppRequestOptions().error(errorDrawable);
    }

    public static AppRequestOptions fitCenterTransform() {
        // Same pattern; fitCenter scales the image to fit the target while keeping its aspect
        // ratio.
        if (fitCenterTransform == null) {
            fitCenterTransform = new AppRequestOptions().fitCenter().autoClone();
        }
        return fitCenterTransform;
    }

    public static AppRequestOptions formatOf(DecodeFormat format) {
        return new AppRequestOptions().format(format);
    }

    /**
     * Time, in microseconds, of the video frame to decode.
     */
    public static AppRequestOptions frameOf(long frameTimeMicros) {
        return new AppRequestOptions().frame(frameTimeMicros);
    }

    public static AppRequestOptions noAnimation() {
        // Same pattern; the result appears without a transition animation.
        if (noAnimation == null) {
            noAnimation = new AppRequestOptions().dontAnimate().autoClone();
        }
        return noAnimation;
    }

    public static AppRequestOptions noTransformation() {
        // Same pattern; all transformations are dropped.
        if (noTransformation == null) {
            noTransformation = new AppRequestOptions().dontTransform().autoClone();
        }
        return noTransformation;
    }

    /**
     * The shared type T ties the value to its option, so a mismatched pair won't compile.
     */
    public static <T> AppRequestOptions option(Option<T> option, T value) {
        return new AppRequestOptions().set(option, value);
    }

    /**
     * One size for both sides: overrideOf(200) asks for 200 by 200 pixels.
     */
    public static AppRequestOptions overrideOf(int size) {
        return new AppRequestOptions().override(size);
    }

    public static AppRequestOptions overrideOf(int width, int height) {
        return new AppRequestOptions().override(width, height);
    }

    /**
     * placeholderId is a drawable resource id shown while the load is running.
     */
    public static AppRequestOptions placeholderOf(int placeholderId) {
        return new AppRequestOptions().placeholder(placeholderId);
    }

    public static AppRequestOptions placeholderOf(Drawable placeholderDrawable) {
        return new AppRequestOptions().placeholder(placeholderDrawable);
    }

    public static AppRequestOptions priorityOf(Priority priority) {
        return new AppRequestOptions().priority(priority);
    }

    /**
     * The signature becomes part of the cache key, so a new signature for the same model misses
     * entries cached under the old one.
     */
    public static AppRequestOptions signatureOf(Key signature) {
        return new AppRequestOptions().signature(signature);
    }

    /**
     * Scales the target size: 0.5 with a 400 by 300 target loads at 200 by 150. Glide accepts
     * values from 0 to 1.
     */
    public static AppRequestOptions sizeMultiplierOf(float sizeMultiplier) {
        return new AppRequestOptions().sizeMultiplier(sizeMultiplier);
    }

    public static AppRequestOptions skipMemoryCacheOf(boolean skipMemoryCache) {
        return new AppRequestOptions().skipMemoryCache(skipMemoryCache);
    }

    public static AppRequestOptions timeoutOf(int timeout) {
        return new AppRequestOptions().timeout(timeout);
    }

    @Override
    public final AppRequestOptions apply(RequestOptions options) {
        // The casts in all these overrides hold because the parent returns this object, or a clone
        // of it when auto-cloning, and a clone keeps the runtime class AppRequestOptions. apply
        // copies onto this instance the settings that options has set.
        return (AppRequestOptions) super.apply(options);
    }

    @Override
    public final AppRequestOptions autoClone() {
        // From here on, any mutating call works on a clone instead of this object; the static
        // presets depend on this.
        return (AppRequestOptions) super.autoClone();
    }

    @Override
    public final AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    @Override
    public final AppRequestOptions centerInside() {
        return (AppRequestOptions) super.centerInside();
    }

    @Override
    public final AppRequestOptions circleCrop() {
        return (AppRequestOptions) super.circleCrop();
    }

    @Override
    public final AppRequestOptions clone() {
        // Returns a copy that can be changed freely; mutating an auto-cloned preset goes through
        // this step automatically.
        return (AppRequestOptions) super.clone();
    }

    @Override
    public final AppRequestOptions decode(Class<?> resourceClass) {
        return (AppRequestOptions) super.decode(resourceClass);
    }

    @Override
    public final AppRequestOptions disallowHardwareConfig() {
        // Keeps decoded bitmaps out of the hardware configuration, for callers that must read or
        // draw their pixels in software.
        return (AppRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    public final AppRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (AppRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public final AppRequestOptions dontAnimate() {
        // Used by the noAnimation preset.
        return (AppRequestOptions) super.dontAnimate();
    }

    @Override
    public final AppRequestOptions dontTransform() {
        // Removes every transformation, including any Glide would pick from an ImageView's scale
        // type; used by the noTransformation preset.
        return (AppRequestOptions) super.dontTransform();
    }

    @Override
    public final AppRequestOptions downsample(DownsampleStrategy strategy) {
        return (AppRequestOptions) super.downsample(strategy);
    }

    @Override
    public final AppRequestOptions encodeFormat(Bitmap.CompressFormat format) {
        return (AppRequestOptions) super.encodeFormat(format);
    }

    @Override
    public final AppRequestOptions encodeQuality(int quality) {
        return (AppRequestOptions) super.encodeQuality(quality);
    }

    @Override
    public final AppRequestOptions error(int resourceId) {
        return (AppRequestOptions) super.error(resourceId);
    }

    @Override
    public final AppRequestOptions error(Drawable drawable) {
        return (AppRequestOptions) super.error(drawable);
    }

    @Override
    public final AppRequestOptions fallback(int resourceId) {
        // Shown when the model passed to the load is null, where error is shown when a load fails.
        return (AppRequestOptions) super.fallback(resourceId);
    }

    @Override
    public final AppRequestOptions fallback(Drawable drawable) {
        return (AppRequestOptions) super.fallback(drawable);
    }

    @Override
    public final AppRequestOptions fitCenter() {
        return (AppRequestOptions) super.fitCenter();
    }

    @Override
    public final AppRequestOptions format(DecodeFormat format) {
        return (AppRequestOptions) super.format(format);
    }

    @Override
    public final AppRequestOptions frame(long frameTimeMicros) {
        return (AppRequestOptions) super.frame(frameTimeMicros);
    }

    @Override
    public final AppRequestOptions lock() {
        // After locking, a mutating call fails in Glide instead of changing these options; unlike
        // autoClone, it makes no copy.
        return (AppRequestOptions) super.lock();
    }

    @Override
    public final AppRequestOptions onlyRetrieveFromCache(boolean flag) {
        // When true, the load fails unless the resource is already cached, and nothing is fetched
        // from the source.
        return (AppRequestOptions) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public final AppRequestOptions optionalCenterCrop() {
        // Unlike centerCrop, an optional transformation is skipped for resource types it can't
        // handle instead of failing the load; the three optional variants below behave the same
        // way.
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public final AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @Override
    public final AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public final AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions) super.optionalFitCenter();
    }

    @Override
    public final AppRequestOptions optionalTransform(Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.optionalTransform(transformation);
    }

    @Override
    public final <T> AppRequestOptions optionalTransform(Class<T> resourceClass,
                                                         Transformation<T> transformation) {
        // Applies only when the decoded resource is of resourceClass.
        return (AppRequestOptions) super.optionalTransform(resourceClass, transformation);
    }

    @Override
    public final AppRequestOptions override(int width, int height) {
        // Loads at this width and height instead of the target view's measured size.
        return (AppRequestOptions) super.override(width, height);
    }

    @Override
    public final AppRequestOptions override(int size) {
        return (AppRequestOptions) super.override(size);
    }

    @Override
    public final AppRequestOptions placeholder(int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public final AppRequestOptions placeholder(Drawable drawable) {
        return (AppRequestOptions) super.placeholder(drawable);
    }

    @Override
    public final AppRequestOptions priority(Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @Override
    public final <T> AppRequestOptions set(Option<T> key, T value) {
        return (AppRequestOptions) super.set(key, value);
    }

    @Override
    public final AppRequestOptions signature(Key signature) {
        return (AppRequestOptions) super.signature(signature);
    }

    @Override
    public final AppRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public final AppRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        // When true, results bypass the memory cache; the disk cache still follows
        // diskCacheStrategy.
        return (AppRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public final AppRequestOptions theme(Resources.Theme theme) {
        // Theme used to resolve the placeholder, error and fallback resource ids.
        return (AppRequestOptions) super.theme(theme);
    }

    @Override
    public final AppRequestOptions timeout(int timeout) {
        return (AppRequestOptions) super.timeout(timeout);
    }

    @Override
    public final AppRequestOptions transform(Transformation<Bitmap> transformation) {
        // A required transformation: a load whose resource type it can't handle fails rather than
        // skipping it.
        return (AppRequestOptions) super.transform(transformation);
    }

    @Override
    public final <T> AppRequestOptions transform(Class<T> resourceClass,
                                                 Transformation<T> transformation) {
        return (AppRequestOptions) super.transform(resourceClass, transformation);
    }

    @SafeVarargs
    @Override
    public final AppRequestOptions transforms(Transformation<Bitmap>... transformations) {
        return (AppRequestOptions) super.transforms(transformations);
    }

    @Override
    public final AppRequestOptions useAnimationPool(boolean flag) {
        // Selects the thread pool used for animated resources.
        return (AppRequestOptions) super.useAnimationPool(flag);
    }

    @Override
    public final AppRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        return (AppRequestOptions) super.useUnlimitedSourceGeneratorsPool(flag);
    }
}
