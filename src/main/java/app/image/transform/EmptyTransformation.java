package app.image.transform;

import android.content.Context;

import java.security.MessageDigest;

import n1.l_2;
import p1.v_2;

public final class EmptyTransformation implements l_2 {

    /**
     * Single shared instance; the private constructor prevents others.
     */
    private static final l_2 INSTANCE = new EmptyTransformation();

    private EmptyTransformation() {
    }

    public static EmptyTransformation getInstance() {
        return (EmptyTransformation) INSTANCE;
    }

    // Adds nothing to the cache key.
    @Override
    public void a(MessageDigest messageDigest) {
    }

    // Returns the resource unchanged.
    @Override
    public v_2 b(Context context, v_2 resource, int outWidth, int outHeight) {
        // Ignores context and target size; the same object is returned.
        return resource;
    }

}
