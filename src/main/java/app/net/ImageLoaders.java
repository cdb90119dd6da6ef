package app.net;

import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import okhttp3.OkHttpClient;

/**
 * client stays null until RestClient's static initializer sets it. The loaders below go through
 * Glide and never read it.
 */
public abstract class ImageLoaders {

    /**
     * Written only through setClient. RestClient reads it back for call cancelling and cache
     * handling.
     */
    private static OkHttpClient client;

    public static final void loadImage(final ImageView view, final String url) {
        Glide.with(view).load(url).into(view);
    }

    public static final void loadImageCropped(final ImageView view, final String url) {
        Glide.with(view).load(url).apply(new RequestOptions().placeholder((android.graphics.drawable.Drawable) null)
                .error((android.graphics.drawable.Drawable) null)).into(view);
    }

    public static final void loadImageWithPlaceholder(final ImageView view, final String url,
            final int placeholderRes) {
        Glide.with(view).load(url).apply(new RequestOptions().placeholder(placeholderRes)
                .error((android.graphics.drawable.Drawable) null)).into(view);
    }

    public static final OkHttpClient getClient() {
        return client;
    }

    public static final void setClient(final OkHttpClient client) {
        ImageLoaders.client = client;
    }

}
