/*
 * Glide RequestManager whose builder factory as() creates GlideRequestBuilder objects, so
 * asBitmap, asDrawable and load return that subclass; the casts rely on the superclass routing
 * through as(). Options handed to the manager are converted to GlideRequestOptions before they are
 * stored.
 */
package com.pelridex.albums.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestManager extends RequestManager {

    /**
     * Both load overrides delegate to named methods that call super.load, which avoids recursing
     * back into these overrides.
     */
    @Override
    public final RequestBuilder load(Uri uri) {
        return loadFromUri(uri);
    }

    @Override
    public final RequestBuilder load(String string) {
        return loadFromString(string);
    }

    public GlideRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * The cast relies on super.asBitmap() building through as(), which returns a GlideRequestBuilder.
     */
    public final GlideRequestBuilder<Bitmap> asBitmap() {
        return (GlideRequestBuilder<Bitmap>)super.asBitmap();
    }

    public final GlideRequestBuilder<Drawable> asDrawable() {
        return (GlideRequestBuilder<Drawable>)super.asDrawable();
    }

    /**
     * Cast to a Drawable builder because super.load builds its request through asDrawable.
     */
    public final GlideRequestBuilder<Drawable> loadFromString(String string) {
        return (GlideRequestBuilder<Drawable>)super.load(string);
    }

    public final GlideRequestBuilder<Drawable> loadFromUri(Uri uri) {
        return (GlideRequestBuilder<Drawable>)super.load(uri);
    }

    /**
     * A plain RequestOptions is copied into a new GlideRequestOptions through applyOptions, so the
     * stored options are always of that class; one that already is passes through unchanged.
     */
    @Override
    protected final void setRequestOptions(RequestOptions options) {
        if (options instanceof GlideRequestOptions) {
            super.setRequestOptions(options);
            return;
        }
        super.setRequestOptions(new GlideRequestOptions().applyOptions(options));
    }

    /**
     * Every builder this manager makes goes through here; glide and context are the inherited fields passed
     * to the builder constructor.
     */
    @Override
    public final RequestBuilder as(Class resourceClass) {
        return new GlideRequestBuilder<>(glide, this, resourceClass, context);
    }
}
