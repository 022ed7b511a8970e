/*
 * Glide request builder whose fluent methods all return CustomRequestBuilder, so a chain started
 * from CustomRequestManager keeps its app-level option methods to the end. Each option method runs
 * one step: read the base builder's mutable options, use them directly if they are already
 * AppRequestOptions, otherwise copy the current requestOptions into a new AppRequestOptions, apply
 * the one setting, and store the result back in requestOptions before returning this. The
 * remaining methods delegate to RequestBuilder and cast its result, which succeeds only while the
 * base returns this builder or a clone of it.
 */
package com.dalsanix.connect.glide;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class CustomRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only classes in this package can create it; CustomRequestManager.as()
     * calls it and passes itself as the manager along with the transcode class the caller asked
     * for.
     */
    CustomRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Builds from an existing builder under a new transcode class; getDownloadOnlyRequest uses it
     * to derive a File-typed builder from this one.
     */
    CustomRequestBuilder(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
        super(transcodeClass, other);
    }


    @Override
    public CustomRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        // The cast only restores the subclass return type; it would throw ClassCastException if
        // the base returned a different builder object.
        return (CustomRequestBuilder<TranscodeType>) super.addListener(listener);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        // getDownloadOnlyRequest chains on this override, which is why that call gets a
        // CustomRequestBuilder back without a cast of its own.
        return (CustomRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public CustomRequestBuilder<TranscodeType> centerCrop() {
        // When the mutable options are already AppRequestOptions, centerCrop is applied to them
        // directly. Otherwise a new AppRequestOptions first takes every setting from
        // this.requestOptions through apply and then gets centerCrop. For example, a builder
        // holding a plain RequestOptions with a placeholder ends up holding an AppRequestOptions
        // with both the placeholder and the crop. The assignment matters: the chained call's
        // return value is the options object that must be kept.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).centerCrop();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> centerInside() {
        // Uses the same read, convert, apply and store step as centerCrop; only the final call on
        // the options differs.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).centerInside();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> circleCrop() {
        // Each call writes its result to requestOptions, so the next option call starts from the
        // settings this one left.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).circleCrop();
        return this;
    }

    @Override
    public CustomRequestBuilder<TranscodeType> clone() {
        // When the base clone goes through Object.clone the runtime class is kept, so the copy is
        // a CustomRequestBuilder and the cast holds.
        return (CustomRequestBuilder<TranscodeType>) super.clone();
    }

    public CustomRequestBuilder<TranscodeType> decode(Class<?> decodeClass) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).decode(decodeClass);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> disallowHardwareConfig() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).disallowHardwareConfig();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        // The strategy is passed through untouched; this builder only makes sure the options are
        // AppRequestOptions before applying it.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).diskCacheStrategy(diskCacheStrategy);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> dontAnimate() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).dontAnimate();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> dontTransform() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).dontTransform();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).downsample(downsampleStrategy);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> encodeFormat(Bitmap.CompressFormat format) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).encodeFormat(format);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> encodeQuality(int quality) {
        // No range check is done here; quality reaches the options exactly as given.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).encodeQuality(quality);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> error(int errorId) {
        // The resource-id and Drawable error overloads set option values and go through the
        // conversion step, unlike error(RequestBuilder) below.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).error(errorId);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> error(Drawable errorDrawable) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).error(errorDrawable);
        return this;
    }

    @Override
    public CustomRequestBuilder<TranscodeType> error(RequestBuilder<TranscodeType> errorBuilder) {
        // Goes through the base class with a whole error request and never touches the
        // AppRequestOptions conversion; the cast keeps the chain typed.
        return (CustomRequestBuilder<TranscodeType>) super.error(errorBuilder);
    }

    public CustomRequestBuilder<TranscodeType> fallback(int fallbackId) {
        // The fallback id and drawable overloads mirror the error pair above and share the same
        // conversion step.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).fallback(fallbackId);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> fallback(Drawable fallbackDrawable) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).fallback(fallbackDrawable);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> fitCenter() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).fitCenter();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> format(DecodeFormat format) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).format(format);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> frame(long frameTimeMicros) {
        // frameTimeMicros is forwarded as a long with no unit conversion in this builder.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).frame(frameTimeMicros);
        return this;
    }

    @Override
    protected CustomRequestBuilder<File> getDownloadOnlyRequest() {
        // Builds a File-typed CustomRequestBuilder from this one and applies the download-only
        // options through the overridden apply, so download requests keep the subclass type too.
        return new CustomRequestBuilder<>(File.class, this).apply(RequestBuilder.DOWNLOAD_ONLY_OPTIONS);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> targetListener) {
        return (CustomRequestBuilder<TranscodeType>) super.listener(targetListener);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Bitmap bitmap) {
        // Every load overload delegates with the same cast. Java picks the overload by the
        // argument's static type, so a String argument reaches load(String) while the same value
        // typed as Object reaches load(Object).
        return (CustomRequestBuilder<TranscodeType>) super.load(bitmap);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Drawable drawable) {
        return (CustomRequestBuilder<TranscodeType>) super.load(drawable);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Uri uri) {
        return (CustomRequestBuilder<TranscodeType>) super.load(uri);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(File file) {
        return (CustomRequestBuilder<TranscodeType>) super.load(file);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Integer resourceId) {
        return (CustomRequestBuilder<TranscodeType>) super.load(resourceId);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(Object model) {
        return (CustomRequestBuilder<TranscodeType>) super.load(model);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(String string) {
        return (CustomRequestBuilder<TranscodeType>) super.load(string);
    }

    @Override
    @Deprecated
    public CustomRequestBuilder<TranscodeType> load(URL url) {
        // Mirrors the deprecated base overload so callers passing a URL still get the subclass
        // type back.
        return (CustomRequestBuilder<TranscodeType>) super.load(url);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> load(byte[] bytes) {
        return (CustomRequestBuilder<TranscodeType>) super.load(bytes);
    }

    public CustomRequestBuilder<TranscodeType> onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        // Both flag values go through the same conversion; what the flag does is decided by the
        // options, not here.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).onlyRetrieveFromCache(onlyRetrieveFromCache);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional transformation methods use the same step as the required ones such as
        // centerCrop and fitCenter; this builder handles both forms identically.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).optionalCenterCrop();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> optionalCenterInside() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).optionalCenterInside();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> optionalCircleCrop() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).optionalCircleCrop();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> optionalFitCenter() {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).optionalFitCenter();
        return this;
    }

    public CustomRequestBuilder<TranscodeType> optionalTransform(Transformation<Bitmap> transformation) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).optionalTransform(transformation);
        return this;
    }

    public <T> CustomRequestBuilder<TranscodeType> optionalTransform(Class<T> transformClass, Transformation<T> transformation) {
        // The type parameter ties transformClass to the transformation, so the compiler rejects a
        // transformation for a different resource type.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).optionalTransform(transformClass, transformation);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> override(int size) {
        // The single-size form forwards one value; any mapping of it onto width and height is done
        // by AppRequestOptions.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).override(size);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> override(int width, int height) {
        // Width and height are forwarded in that order without checks.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).override(width, height);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> placeholder(int placeholderId) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).placeholder(placeholderId);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> placeholder(Drawable placeholderDrawable) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).placeholder(placeholderDrawable);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> priority(Priority priority) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).priority(priority);
        return this;
    }

    public <T> CustomRequestBuilder<TranscodeType> set(Option<T> option, T value) {
        // Option<T> and value share T, so a value of the wrong type for the option does not
        // compile.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).set(option, value);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> signature(Key signature) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).signature(signature);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> sizeMultiplier(float sizeMultiplier) {
        // The float is forwarded without a range check here.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).sizeMultiplier(sizeMultiplier);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).skipMemoryCache(skipMemoryCache);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> theme(Resources.Theme theme) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).theme(theme);
        return this;
    }

    @Override
    public CustomRequestBuilder<TranscodeType> thumbnail(float sizeMultiplier) {
        // Thumbnail requests are held by the base builder rather than by requestOptions, so only
        // the cast is added.
        return (CustomRequestBuilder<TranscodeType>) super.thumbnail(sizeMultiplier);
    }

    @Override
    public CustomRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType> thumbnailRequest) {
        return (CustomRequestBuilder<TranscodeType>) super.thumbnail(thumbnailRequest);
    }

    @Override
    @SafeVarargs
    public final CustomRequestBuilder<TranscodeType> thumbnail(RequestBuilder<TranscodeType>... thumbnails) {
        return (CustomRequestBuilder<TranscodeType>) super.thumbnail(thumbnails);
    }

    public CustomRequestBuilder<TranscodeType> timeout(int timeoutMs) {
        // The timeout in milliseconds is forwarded unchanged.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).timeout(timeoutMs);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).transform(transformation);
        return this;
    }

    public <T> CustomRequestBuilder<TranscodeType> transform(Class<T> transformClass, Transformation<T> transformation) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).transform(transformClass, transformation);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> transforms(Transformation<Bitmap>... transformations) {
        // All transformations go as one array to a single options call, whereas repeated transform
        // calls each run the conversion step.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).transforms(transformations);
        return this;
    }

    @Override
    public CustomRequestBuilder<TranscodeType> transition(TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        // Transition options stay with the base builder; the override adds only the subclass
        // return type.
        return (CustomRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    public CustomRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        // The last two flag setters follow the same conversion and return this for chaining.
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).useAnimationPool(useAnimationPool);
        return this;
    }

    public CustomRequestBuilder<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
        requestOptions = (getMutableOptions() instanceof AppRequestOptions
                ? (AppRequestOptions) getMutableOptions()
                : new AppRequestOptions().apply(this.requestOptions)).useUnlimitedSourceGeneratorsPool(flag);
        return this;
    }
}
