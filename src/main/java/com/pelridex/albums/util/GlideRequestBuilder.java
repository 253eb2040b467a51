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

/**
 * Request builder that returns its own type from every option call so chains keep the
 * GlideRequestBuilder type.
 */
public final class GlideRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {

    /**
     * The overridden base methods forward to the typed setters below, which call super; calling
     * the overridden name from a setter would recurse.
     */
    @Override
    public final BaseRequestOptions override(int width, int height) {
        return setOverrideSize(width, height);
    }

    @Override
    public final BaseRequestOptions a(Drawable drawable) {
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
    public final RequestBuilder a(BaseRequestOptions options) {
        return setRequestOptions(options);
    }

    @Override
    public final RequestBuilder a(RequestListener listener) {
        return setRequestListener(listener);
    }

    @Override
    public final RequestBuilder a(RequestBuilder thumbnail) {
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

    @Override
    public final BaseRequestOptions b(BaseRequestOptions options) {
        return setRequestOptions(options);
    }

    /**
     * Package-private; instances come from GlideRequestManager.as.
     */
    GlideRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public final GlideRequestBuilder<TranscodeType> setDiskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestBuilder<TranscodeType>)super.diskCacheStrategy(strategy);
    }

    public final GlideRequestBuilder<TranscodeType> setPriority(Priority priority) {
        return (GlideRequestBuilder<TranscodeType>)super.priority(priority);
    }

    public final GlideRequestBuilder<TranscodeType> setPlaceholder(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>)super.a(drawable);
    }

    public final GlideRequestBuilder<TranscodeType> setOverrideSize(int width, int height) {
        return (GlideRequestBuilder<TranscodeType>)super.override(width, height);
    }

    /**
     * super.f() is returned as the auto-clone result; the cast assumes it returns this builder.
     */
    public final GlideRequestBuilder<TranscodeType> autoClone() {
        return (GlideRequestBuilder<TranscodeType>)super.f();
    }

    public final GlideRequestBuilder<TranscodeType> setRequestOptions(BaseRequestOptions<?> options) {
        return (GlideRequestBuilder<TranscodeType>)super.a(options);
    }

    public final GlideRequestBuilder<TranscodeType> setTransitionOptions(TransitionOptions<?, ? super TranscodeType> options) {
        return (GlideRequestBuilder<TranscodeType>)super.transition(options);
    }

    public final GlideRequestBuilder<TranscodeType> setRequestListener(RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder<TranscodeType>)super.a(listener);
    }

    public final GlideRequestBuilder<TranscodeType> setThumbnail(RequestBuilder<TranscodeType> thumbnail) {
        return (GlideRequestBuilder<TranscodeType>)super.a(thumbnail);
    }

    public final GlideRequestBuilder<TranscodeType> loadString(String string) {
        return (GlideRequestBuilder<TranscodeType>)super.load(string);
    }

    /**
     * The casts in these overrides assume the superclass returns this same instance or a clone of
     * this class.
     */
    @Override
    public final RequestBuilder a() {
        return (GlideRequestBuilder) super.a();
    }

    @Override
    public final RequestBuilder load(Uri uri) {
        return (GlideRequestBuilder) super.load(uri);
    }

    @Override
    public final RequestBuilder load(Object model) {
        return (GlideRequestBuilder) super.load(model);
    }

    @Override
    public final RequestBuilder b(RequestListener listener) {
        return (GlideRequestBuilder) super.b(listener);
    }

    @Override
    public final BaseRequestOptions a(com.bumptech.glide.load.l value) {
        return (GlideRequestBuilder) super.a(value);
    }

    @Override
    public final BaseRequestOptions g() {
        return (GlideRequestBuilder) super.g();
    }

    @Override
    public final BaseRequestOptions f() {
        return (GlideRequestBuilder) super.f();
    }

    @Override
    public final BaseRequestOptions e() {
        return (GlideRequestBuilder) super.e();
    }

    @Override
    public final BaseRequestOptions d() {
        return (GlideRequestBuilder) super.d();
    }

    @Override
    public final BaseRequestOptions c() {
        return (GlideRequestBuilder) super.c();
    }

    @Override
    public final BaseRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestBuilder) super.downsample(strategy);
    }

    @Override
    public final BaseRequestOptions a(com.bumptech.glide.load.b_2 value) {
        return (GlideRequestBuilder) super.a(value);
    }

    @Override
    public final BaseRequestOptions decode(Class resourceClass) {
        return (GlideRequestBuilder) super.decode(resourceClass);
    }

    @Override
    public final BaseRequestOptions set(Option option, Object value) {
        return (GlideRequestBuilder) super.set(option, value);
    }

    /**
     * Forwards to super.a(), not super.b(), the same call clone uses.
     */
    @Override
    public final BaseRequestOptions b() {
        return (GlideRequestBuilder) super.a();
    }

    @Override
    public final BaseRequestOptions a(com.bumptech.glide.load.g value) {
        return (GlideRequestBuilder) super.a(value);
    }

    @Override
    public final BaseRequestOptions b(boolean flag) {
        return (GlideRequestBuilder) super.b(flag);
    }

    @Override
    public final BaseRequestOptions a(int value) {
        return (GlideRequestBuilder) super.a(value);
    }

    @Override
    public final BaseRequestOptions a(boolean flag) {
        return (GlideRequestBuilder) super.a(flag);
    }

    @Override
    public final BaseRequestOptions sizeMultiplier(float multiplier) {
        return (GlideRequestBuilder) super.sizeMultiplier(multiplier);
    }

    /**
     * Uses super.a() as the copy operation.
     */
    @Override
    public final Object clone() {
        return (GlideRequestBuilder) super.a();
    }
}
