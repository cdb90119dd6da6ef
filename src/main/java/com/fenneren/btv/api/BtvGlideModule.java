/*
 * Configures Glide for the app: image URLs are fetched through the OkHttp client returned by
 * ImageLoaders.getClient(), and every request starts from default options with one placeholder and
 * error image. Glide reads this class through the @GlideModule annotation, so no code calls it
 * directly.
 */
package com.fenneren.btv.api;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import app.net.ImageLoaders;

import java.io.InputStream;

import app.resids.MipmapIds;

@GlideModule
public final class BtvGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {

        // Using replace rather than append removes Glide's built-in loader for GlideUrl to
        // InputStream, so all URL images go through this OkHttp client.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(ImageLoaders.getClient()));

    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {

        // Placeholder and error use the same MipmapIds.resLa, so a failed load looks the same as
        // one still in progress; a request can still set its own.
        builder.setDefaultRequestOptions(
                new RequestOptions()
                        .placeholder(MipmapIds.resLa)
                        .error(MipmapIds.resLa)
        );

    }

}
