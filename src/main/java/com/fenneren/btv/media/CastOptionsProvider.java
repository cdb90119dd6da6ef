/*
 * Supplies the Cast framework with its configuration: a media notification with four actions and a
 * 20-second skip step that opens MainActivity, plus an image picker for media artwork.
 * getCastOptions builds the notification options first and wraps them with the picker in media
 * options. It then attaches those media options, with the receiver application id, to the final
 * Cast options. No extra session providers are offered.
 */
package com.fenneren.btv.media;

import android.content.Context;

import com.fenneren.btv.activity.MainActivity;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class CastOptionsProvider implements OptionsProvider {
    private static final class MetadataImagePicker extends ImagePicker {
        public MetadataImagePicker() {
        }

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
            Intrinsics.checkNotNullParameter(mediaMetadata, "mediaMetadata");
            // Media with no images yields null, which leaves the framework without artwork.
            if (!mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            // With images [A, B], the lock screen background gets B and every other type gets A;
            // with only [A], every type gets A.
            Intrinsics.checkNotNullExpressionValue(images, "mediaMetadata.images");
            // The lock screen background prefers the second image when there is more than one
            return (images.size() == 1 || type != IMAGE_TYPE_LOCK_SCREEN_BACKGROUND) ? images.get(0) : images.get(1);
        }
    }

    @Override
    public CastOptions getCastOptions(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Indices 1 and 3 pick toggle playback and stop casting for the compact notification view,
        // and 20000 ms sets a 20-second rewind and forward step.
        NotificationOptions notificationOptions = new NotificationOptions.Builder().setActions(CollectionsKt.listOf(new String[]{"com.google.android.gms.cast.framework.action.REWIND", "com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK", "com.google.android.gms.cast.framework.action.FORWARD", "com.google.android.gms.cast.framework.action.STOP_CASTING"}), new int[]{1, 3}).setSkipStepMs(20000L).setTargetActivityClassName(MainActivity.class.getName()).build();
        Intrinsics.checkNotNullExpressionValue(notificationOptions, "Builder()\n            .s…ame)\n            .build()");
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder().setNotificationOptions(notificationOptions).setImagePicker(new MetadataImagePicker()).build();
        Intrinsics.checkNotNullExpressionValue(mediaOptions, "Builder()\n            .s…l())\n            .build()");
        // Each builder is finished before the next one uses its result: notification options feed
        // the media options, which feed the Cast options.
        CastOptions castOptions = new CastOptions.Builder().setReceiverApplicationId("RECEIVER_APP_ID").setCastMediaOptions(mediaOptions).build();
        Intrinsics.checkNotNullExpressionValue(castOptions, "Builder()\n            .s…ons)\n            .build()");
        return castOptions;
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }
}
