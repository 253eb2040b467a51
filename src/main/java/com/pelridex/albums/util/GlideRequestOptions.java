/*
 * RequestOptions subclass whose apply and clone return GlideRequestOptions; GlideRequestManager
 * uses applyOptions to copy plain options into a new instance.
 */
package com.pelridex.albums.util;

import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class GlideRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public final RequestOptions apply(BaseRequestOptions options) {
        return applyOptions(options);
    }

    /**
     * The cast holds only because super.apply returns this same object.
     */
    public final GlideRequestOptions applyOptions(BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    /**
     * Cloning keeps the runtime subclass, so the cast to GlideRequestOptions holds.
     */
    @Override
    public final GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }
}
