/*
 * Glide transformation that hands back each resource untouched and adds no bytes to the disk cache
 * key, so applying it changes neither the image nor its cache entry; one shared instance exists
 * and the private constructor prevents others.
 */
package app.image.transform;

import android.content.Context;

import java.security.MessageDigest;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

public final class EmptyTransformation implements Transformation {

    private static final Transformation INSTANCE = new EmptyTransformation();

    private EmptyTransformation() {
    }

    public static EmptyTransformation getInstance() {
        // The cast always succeeds, since INSTANCE is constructed as an EmptyTransformation.
        return (EmptyTransformation) INSTANCE;
    }

    // Adds nothing to the cache key.
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
    }

    // Returns the resource unchanged.
    @Override
    public Resource transform(Context context, Resource resource, int outWidth, int outHeight) {
        return resource;
    }

}
