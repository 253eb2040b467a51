/*
 * Passes each Glide configuration hook straight to one PhotozGlideModule instance, so the options,
 * the component registrations and the manifest-parsing switch all come from that module. Two hooks
 * are answered here instead of by the module: the excluded-module set and the request-manager
 * factory.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.RequestManagerRetriever;
import com.pelridex.albums.util.GlideRequestManager;
import com.pelridex.albums.util.PhotozGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * The registration that Glide's annotation processor writes for an app module: Glide finds this
 * class by name, applies PhotozGlideModule and builds every RequestManager as a GlideRequestManager.
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    /**
     * Created with this object; each delegating method below calls into this same instance.
     */
    private final PhotozGlideModule appGlideModule = new PhotozGlideModule();

    /**
     * The context argument is not stored, because the module is already built by the field
     * initialiser.
     */
    GeneratedAppGlideModuleImpl(Context context) {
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
    Set<Class<?>> getExcludedModuleClasses() {
        // Empty, so no module class is excluded.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The constructor reference stands in for the factory's build method, so
        // GlideRequestManager must keep a constructor whose parameters match it.
        return GlideRequestManager::new;
    }
}
