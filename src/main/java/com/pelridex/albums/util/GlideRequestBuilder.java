/*
 * Extends Glide's RequestBuilder so that chained option calls hand back this subclass. Each
 * standard option method is either overridden to call a matching named method (setPriority,
 * loadString and so on) that calls the superclass version explicitly and casts the result, or
 * casts super's result inline. Builders are made only through the package-private constructor,
 * which GlideRequestManager.as uses, so every builder that manager hands out is of this class. The
 * casts hold as long as the superclass returns this object or a clone of it.
 */
package com.pelridex.albums.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {

    /**
     * override, priority, diskCacheStrategy and the other one-line overrides above the constructor
     * forward to named setters; those setters must keep calling super explicitly, because calling
     * the overridden method on this would recurse without end.
     */
    @Override
    public final BaseRequestOptions override(int width, int height) {
        return setOverrideSize(width, height);
    }

    @Override
    public final GlideRequestBuilder<TranscodeType> placeholder(Drawable drawable) {
        return setPlaceholder(drawable);
    }

    @Override
    public final BaseRequestOptions priority(Priority priority) {
        return setPriority(priority);
    }

    @Override
    public final BaseRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return setDiskCacheStrategy(strategy);
    }

    @Override
    public final RequestBuilder apply(BaseRequestOptions options) {
        return setRequestOptions(options);
    }

    @Override
    public final RequestBuilder listener(RequestListener listener) {
        return setRequestListener(listener);
    }

    @Override
    public final RequestBuilder thumbnail(RequestBuilder thumbnail) {
        return setThumbnail(thumbnail);
    }

    @Override
    public final RequestBuilder transition(TransitionOptions options) {
        return setTransitionOptions(options);
    }

    @Override
    public final RequestBuilder load(String string) {
        return loadString(string);
    }

    /**
     * Package-private, so outside this package a builder can only come from
     * GlideRequestManager.as, which passes its own glide, manager and context.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Named setters return GlideRequestBuilder<TranscodeType>; most public overrides widen that
     * back to Glide base types, while placeholder(Drawable) keeps the narrow type.
     */
    public final GlideRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
    }

    public final GlideRequestBuilder<TranscodeType> setPriority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>)super.priority(priority);
    }

    public final GlideRequestBuilder<TranscodeType> setPlaceholder(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>)super.placeholder(drawable);
    }

    public final GlideRequestBuilder<TranscodeType> setOverrideSize(int width, int height) {
        return (GlideRequestBuilder<TranscodeType>)super.override(width, height);
    }

    /**
     * super.autoClone() is returned as the auto-clone result; the cast assumes it returns this builder.
     */
    public final GlideRequestBuilder<TranscodeType> autoClone() {
        return (GlideRequestBuilder<TranscodeType>)super.autoClone();
    }

    /**
     * Merges the given options into this builder through super.apply; plain RequestOptions are
     * accepted as well as GlideRequestOptions.
     */
    public final GlideRequestBuilder<TranscodeType> setRequestOptions(BaseRequestOptions<?> options) {
        return (GlideRequestBuilder<TranscodeType>)super.apply(options);
    }

    public final GlideRequestBuilder<TranscodeType> setTransitionOptions(TransitionOptions<?, ? super TranscodeType> options) {
        return (GlideRequestBuilder<TranscodeType>)super.transition(options);
    }

    public final GlideRequestBuilder<TranscodeType> setRequestListener(RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>)super.listener(listener);
    }

    public final GlideRequestBuilder<TranscodeType> setThumbnail(RequestBuilder<TranscodeType> thumbnail) {
        return (GlideRequestBuilder<TranscodeType>)super.thumbnail(thumbnail);
    }

    /**
     * Backs load(String): the string goes to super.load, which records it as the model to fetch.
     */
    public final GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>)super.load(string);
    }

    /**
     * From here on, overrides cast super's result to the raw GlideRequestBuilder but declare Glide
     * base return types, so callers need their own cast to reach the named setters.
     */
    @Override
    public final RequestBuilder clone() {
        return (GlideRequestBuilder) super.clone();
    }

    @Override
    public final RequestBuilder load(Uri uri) {
        return (GlideRequestBuilder) super.load(uri);
    }

    /**
     * Covers any model type not matched by the String or Uri overloads, with the same cast.
     */
    @Override
    public final RequestBuilder load(Object model) {
        return (GlideRequestBuilder) super.load(model);
    }

    @Override
    public final RequestBuilder addListener(RequestListener listener) {
        return (GlideRequestBuilder) super.addListener(listener);
    }

    @Override
    public final BaseRequestOptions transform(com.bumptech.glide.load.Transformation value) {
        return (GlideRequestBuilder) super.transform(value);
    }

    /**
     * The cast assumes lock returns this same instance rather than a different type.
     */
    @Override
    public final BaseRequestOptions lock() {
        return (GlideRequestBuilder) super.lock();
    }

    @Override
    public final BaseRequestOptions optionalCenterInside() {
        return (GlideRequestBuilder) super.optionalCenterInside();
    }

    @Override
    public final BaseRequestOptions optionalFitCenter() {
        return (GlideRequestBuilder) super.optionalFitCenter();
    }

    @Override
    public final BaseRequestOptions optionalCenterCrop() {
        return (GlideRequestBuilder) super.optionalCenterCrop();
    }

    @Override
    public final BaseRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder) super.downsample(strategy);
    }

    @Override
    public final BaseRequestOptions format(com.bumptech.glide.load.DecodeFormat value) {
        return (GlideRequestBuilder) super.format(value);
    }

    @Override
    public final BaseRequestOptions decode(Class resourceClass) {
        return (GlideRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public final BaseRequestOptions set(Option option, Object value) {
        return (GlideRequestBuilder) super.set(option, value);
    }

    @Override
    public final BaseRequestOptions signature(com.bumptech.glide.load.Key value) {
        return (GlideRequestBuilder) super.signature(value);
    }

    /**
     * Flag-taking options such as this one and onlyRetrieveFromCache pass the flag straight
     * through; the cast is the only added step.
     */
    @Override
    public final BaseRequestOptions skipMemoryCache(boolean flag) {
        return (GlideRequestBuilder) super.skipMemoryCache(flag);
    }

    @Override
    public final BaseRequestOptions placeholder(int value) {
        return (GlideRequestBuilder) super.placeholder(value);
    }

    @Override
    public final BaseRequestOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideRequestBuilder) super.onlyRetrieveFromCache(flag);
    }

    @Override
    public final BaseRequestOptions sizeMultiplier(float multiplier) {
        return (GlideRequestBuilder) super.sizeMultiplier(multiplier);
    }
}
