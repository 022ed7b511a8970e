/*
 * Hands out Glide request builders as CustomRequestBuilder, so a chain started from this manager
 * keeps the app's builder type. as() constructs the custom builder directly with this manager's
 * glide and context. The other typed entry points cast what the base returns, which holds as long
 * as the base creates its builders through as(). Default options are converted to
 * AppRequestOptions in setRequestOptions before they are stored.
 */
package com.dalsanix.connect.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class CustomRequestManager extends RequestManager {

    public CustomRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public CustomRequestManager applyDefaultRequestOptions(RequestOptions requestOptions) {
        // The cast fails with ClassCastException if the base ever returns a manager other than
        // this one.
        return (CustomRequestManager) super.applyDefaultRequestOptions(requestOptions);
    }

    @Override
    public <ResourceType> CustomRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // This override never creates a plain RequestBuilder; passing this ties each builder to
        // this manager.
        return new CustomRequestBuilder<>(this.glide, this, resourceClass, this.context);
    }

    @Override
    public CustomRequestBuilder<Bitmap> asBitmap() {
        // Relies on as() above for the runtime type; asBitmap adds only the cast.
        return (CustomRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public CustomRequestBuilder<Drawable> asDrawable() {
        return (CustomRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public CustomRequestBuilder<File> asFile() {
        return (CustomRequestBuilder<File>) super.asFile();
    }

    @Override
    public CustomRequestBuilder<GifDrawable> asGif() {
        return (CustomRequestBuilder<GifDrawable>) super.asGif();
    }

    @Override
    public CustomRequestBuilder<File> download(Object model) {
        return (CustomRequestBuilder<File>) super.download(model);
    }

    @Override
    public CustomRequestBuilder<File> downloadOnly() {
        return (CustomRequestBuilder<File>) super.downloadOnly();
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Bitmap bitmap) {
        // Every load overload returns a Drawable-typed builder cast from the base result, the same
        // type asDrawable gives.
        return (CustomRequestBuilder<Drawable>) super.load(bitmap);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Drawable drawable) {
        return (CustomRequestBuilder<Drawable>) super.load(drawable);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Uri uri) {
        return (CustomRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(File file) {
        return (CustomRequestBuilder<Drawable>) super.load(file);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Integer resourceId) {
        return (CustomRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(Object model) {
        return (CustomRequestBuilder<Drawable>) super.load(model);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(String string) {
        return (CustomRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    @Deprecated
    public CustomRequestBuilder<Drawable> load(URL url) {
        return (CustomRequestBuilder<Drawable>) super.load(url);
    }

    @Override
    public CustomRequestBuilder<Drawable> load(byte[] bytes) {
        return (CustomRequestBuilder<Drawable>) super.load(bytes);
    }

    // Plain options are wrapped so the builders can keep chaining on the app's options type.
    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // An existing AppRequestOptions is stored as is, without copying; any other options are
        // applied onto a fresh AppRequestOptions, so a plain RequestOptions passed here is stored
        // as an AppRequestOptions with the same settings.
        super.setRequestOptions(!(toSet instanceof AppRequestOptions) ? (new AppRequestOptions()).apply(toSet) : toSet);
    }

    @Override
    public CustomRequestManager setDefaultRequestOptions(RequestOptions requestOptions) {
        // Like applyDefaultRequestOptions, this only casts the base result back to the subclass.
        return (CustomRequestManager) super.setDefaultRequestOptions(requestOptions);
    }
}
