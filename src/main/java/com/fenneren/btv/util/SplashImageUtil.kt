package com.fenneren.btv.util

import app.solrarel.AiringManager
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.util.TypedValue
import android.widget.ImageView
import app.net.RestClient
import app.auth.AuthManager
import com.fenneren.btv.api.response.CallException
import com.fenneren.btv.application.BtvApplication
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.resids.DrawableIds

object SplashImageUtil {

    private val TAG = AppUtils.tagFor(SplashImageUtil::class.java)

    /**
     * Calculates the power-of-two inSampleSize for bitmap downscaling.
     */
    private fun calculateInSampleSize(imageWidth: Int, imageHeight: Int, requestWidth: Int, requestHeight: Int): Int {
        // Ratio of image size to requested size on the axis computed by coerceAtMost; a 4000x3000
        // image requested at 1000x1000 gives per-axis ratios 4.0 and 3.0.
        val scaleFactor = (imageWidth.toDouble() / requestWidth).coerceAtMost(imageHeight.toDouble() / requestHeight)
        var inSampleSize = 1f
        // Doubling stops at the largest power of two not above the ratio, so a ratio of 3.0 yields
        // 2 and the decoded bitmap stays at least as large as requested. Ratios below 2, including
        // upscaling, yield 1.
        while (inSampleSize * 2 <= scaleFactor) {
            inSampleSize *= 2
        }
        return inSampleSize.toInt()
    }

    /**
     * Computes target size for one axis of a scaled bitmap.
     */
    private fun computeScaledSize(
        requestedThis: Int,
        requestedOther: Int,
        imageThis: Int,
        imageOther: Int,
        scaleType: ImageView.ScaleType
    ): Int {
        // With both requests zero the image keeps its own size on this axis.
        if (requestedThis == 0 && requestedOther == 0) return imageThis
        // FIT_XY ignores aspect ratio, so each axis takes its request directly.
        if (scaleType == ImageView.ScaleType.FIT_XY) {
            return if (requestedThis == 0) imageThis else requestedThis
        }
        if (requestedThis == 0) {
            // Only the other axis was requested, so this one follows the image ratio: a 400x200
            // image with height 100 requested gives width 200.
            return ((requestedOther.toDouble() / imageOther) * imageThis).toInt()
        } else if (requestedOther == 0) {
            return requestedThis
        } else {
            // Ratio of the other axis to this one in the source image; a 400x200 image gives 0.5
            // for width.
            val ratio = imageOther.toDouble() / imageThis
            if (scaleType == ImageView.ScaleType.CENTER_CROP) {
                // CENTER_CROP chooses the larger of the two fits so the result covers the whole
                // requested box on both axes.
                return if (requestedThis * ratio < requestedOther) (requestedOther.toDouble() / ratio).toInt()
                else requestedThis
            }
            // Any other scale type chooses the smaller fit so the result stays inside the
            // requested box.
            return if (requestedThis * ratio > requestedOther) (requestedOther.toDouble() / ratio).toInt()
            else requestedThis
        }
    }

    /**
     * Decodes a bitmap from a drawable resource id or a file path, sub-sampled and scaled to the requested size.
     *
     * @param imagePath Path to an image file; if this is passed, `imageId` will be ignored
     * @param imageId Drawable resource id
     * @param requestedWidth Requested width of the bitmap; will downscale and maintain ratio based on [scaleType]. Set to 0 to ignore.
     * @param requestedHeight Requested height of the bitmap; will downscale and maintain ratio based on [scaleType]. Set to 0 to ignore.
     * @param scaleType Scale to use when maintaining ratio
     * @return the decoded image, or null if it could not be decoded
     */
    fun decodeScaledBitmap(imagePath: String?, imageId: Int, requestedWidth: Int, requestedHeight: Int, scaleType: ImageView.ScaleType): Bitmap? {
        val options = BitmapFactory.Options()
        // First pass reads only the dimensions into options; no pixels are decoded.
        options.inJustDecodeBounds = true
        if (imagePath != null) {
            BitmapFactory.decodeFile(imagePath, options)
        } else {
            BitmapFactory.decodeResource(BtvApplication.appResources, imageId, options)
        }
        var bitmap: Bitmap? = null
        try {
            val imageWidth = options.outWidth
            val imageHeight = options.outHeight
            // Zero or negative bounds mean the first pass could not read the image, and null is
            // returned.
            if (imageWidth > 0 && imageHeight > 0) {
                // Compute target dimensions, maintaining aspect ratio
                val scaledWidth = computeScaledSize(requestedWidth, requestedHeight, imageWidth, imageHeight, scaleType)
                // Arguments swap so the same helper computes the height axis.
                val scaledHeight = computeScaledSize(requestedHeight, requestedWidth, imageHeight, imageWidth, scaleType)
                // Decode with sub-sampling
                options.inJustDecodeBounds = false
                options.inSampleSize = calculateInSampleSize(imageWidth, imageHeight, scaledWidth, scaledHeight)
                options.inPreferredConfig = Bitmap.Config.ARGB_8888
                val decoded = if (imagePath != null) {
                    BitmapFactory.decodeFile(imagePath, options)
                } else {
                    BitmapFactory.decodeResource(BtvApplication.appResources, imageId, options)
                }
                // Fine-tune to exact target dimensions if the sub-sampled bitmap is still larger
                if (decoded != null && (decoded.width > scaledWidth || decoded.height > scaledHeight)) {
                    // Sub-sampling only divides by powers of two, so a bitmap still above target
                    // is scaled down here; smaller bitmaps are not scaled up.
                    bitmap = Bitmap.createScaledBitmap(decoded, scaledWidth, scaledHeight, true)
                    // The intermediate is released at once to limit peak memory during large
                    // decodes.
                    decoded.recycle()
                } else {
                    bitmap = decoded
                }
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "Error decoding bitmap", e)
        }
        return bitmap
    }

    /** Forgets and deletes the stored splash and logo images */
    fun deleteSplashFiles() {
        val splash = PreferencesHelper.getString("image_splash", null)
        val logo = PreferencesHelper.getString("image_logo", null)
        // Preference keys are cleared before deleting, so later reads never find a name whose file
        // is gone.
        PreferencesHelper.remove("image_splash")
        PreferencesHelper.remove("image_logo")
        if (!splash.isNullOrEmpty()) {
            BtvApplication.requireApplication().deleteFile(splash)
        }
        if (!logo.isNullOrEmpty()) {
            BtvApplication.requireApplication().deleteFile(logo)
        }
    }

    /**
     * Get the stored splash image or the default splash image, scaled and cropped to the screen ratio.
     * @param activity Activity to read configuration from
     * @return splash image
     */
    fun getSplashDrawable(activity: Activity): Drawable? {
        val config = activity.resources.configuration
        val screenSize = Point()
        screenSize.x = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenWidthDp.toFloat(), activity.resources.displayMetrics).toInt()
        screenSize.y = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, config.screenHeightDp.toFloat(), activity.resources.displayMetrics).toInt()
        // Non-premium builds without landscape orientation use portrait; premium builds always
        // take the landscape branch.
        val inPortrait = !BtvApplication.isPremium && config.orientation != Configuration.ORIENTATION_LANDSCAPE
        // Width and height are taken as the shorter and longer screen sides for the chosen
        // orientation, whatever way the screen currently reports them.
        val w = if (inPortrait) screenSize.x.coerceAtMost(screenSize.y) else screenSize.x.coerceAtLeast(screenSize.y)
        val h = if (inPortrait) screenSize.x.coerceAtLeast(screenSize.y) else screenSize.x.coerceAtMost(screenSize.y)
        var iconBitmap: Bitmap? = null
        val imgSplash = PreferencesHelper.getString("image_splash", null)
        // A stored splash is used only while signed in.
        if (AuthManager.isSignedIn && !imgSplash.isNullOrEmpty()) {
            val path = activity.getFileStreamPath(imgSplash).absolutePath
            iconBitmap = decodeScaledBitmap(path, 0, w, h, ImageView.ScaleType.CENTER_CROP)
        }
        // If none found or there is no stored path, try the bundled splash
        if (iconBitmap == null) {
            // The bundled splash is a fallback only in premium builds; otherwise the result can be
            // null.
            if (BtvApplication.isPremium) {
                iconBitmap = decodeScaledBitmap(null, DrawableIds.defaultSplash, w, h, ImageView.ScaleType.CENTER_CROP)
            }
        }
        var drawable: Drawable? = null
        if (iconBitmap != null) {
            // Final crop to maintain ratio after sub-sampling may leave mismatch
            var cropWidth = iconBitmap.width
            var cropHeight = iconBitmap.height
            val ratio = w.toDouble() / h
            // Image wider than the target ratio: its width is trimmed evenly on both sides. With
            // ratio 0.5, a 600x800 bitmap becomes 400x800 with left 100.
            if (cropWidth.toDouble() / cropHeight > ratio) {
                cropWidth = (cropHeight * ratio).toInt()
                val left = (iconBitmap.width - cropWidth) / 2
                val tmp = Bitmap.createBitmap(iconBitmap, left, 0, cropWidth, cropHeight)
                iconBitmap.recycle()
                iconBitmap = tmp
            } else if (cropWidth.toDouble() / cropHeight < ratio) {
                // Image taller than the target ratio: its height is trimmed evenly top and bottom.
                cropHeight = (cropWidth / ratio).toInt()
                val top = (iconBitmap.height - cropHeight) / 2
                val tmp = Bitmap.createBitmap(iconBitmap, 0, top, cropWidth, cropHeight)
                iconBitmap.recycle()
                iconBitmap = tmp
            }
            drawable = BitmapDrawable(activity.resources, iconBitmap)
        }
        return drawable
    }

    /**
     * Download the splash image of the current market, if one exists, and store its file name,
     * deleting the previously stored splash file.
     */
    fun fetchSplash() {
        val market = AiringManager.getMarket()
        if (market != null) {
            val splash = market.splashUrl
            if (splash != null) {
                // A new scope is created on each call and is never cancelled, so the download
                // outlives any caller.
                val fetchScope = CoroutineScope(Dispatchers.Main.immediate)
                fetchScope.launch {
                    try {
                        // The last path segment becomes the local file name; a URL without one
                        // throws and falls to the outer catch.
                        val dlPath = Uri.parse(splash).lastPathSegment!!
                        val mktIndex = splash.lastIndexOf(dlPath)
                        // Base URL is everything before the file name, as the API is built from it
                        // and then fetches that name relative to it.
                        val baseUrl = splash.substring(0, mktIndex)
                        val api = RestClient.instance.createServiceAt(baseUrl, BitmapApi::class.java) as BitmapApi
                        val dlSuccessful = withContext(Dispatchers.IO) {
                            var dlStream: InputStream? = null
                            var writeStream: OutputStream? = null
                            try {
                                val response = api.fetchBitmap(dlPath).execute()
                                if (!response.isSuccessful) {
                                    throw CallException.fromResponse(response)
                                }
                                // Bytes are copied in 65535-byte chunks.
                                val array = ByteArray(65535)
                                dlStream = response.body()!!.byteStream()
                                writeStream = BtvApplication.requireApplication().openFileOutput("$dlPath.part", Context.MODE_PRIVATE)
                                var read: Int
                                // read returns -1 at end of stream; each chunk writes only the
                                // count actually read.
                                while (dlStream.read(array).also {read = it} != -1) {
                                    writeStream.write(array, 0, read)
                                }
                                writeStream.flush()
                                true
                            } catch (e: Exception) {
                                Log.e(TAG, "Error writing splash", e)
                                false
                            } finally {
                                // Both streams close whether the copy succeeded or failed.
                                dlStream?.close()
                                writeStream?.close()
                            }
                        }
                        if (dlSuccessful) {
                            // The copy went to a side file, so a failed one leaves the stored
                            // file whole; a complete one takes the file's name now.
                            val app = BtvApplication.requireApplication()
                            app.getFileStreamPath("$dlPath.part").renameTo(app.getFileStreamPath(dlPath))
                            val current = PreferencesHelper.getString("image_splash", null)
                            // The old file is deleted only if its name differs, since the download
                            // just replaced a same-named file.
                            if (current != null && current != dlPath) {
                                BtvApplication.requireApplication().deleteFile(current)
                            }
                            // The name is saved only after a complete write, so a failed download
                            // leaves the previous splash in place.
                            PreferencesHelper.putString("image_splash", dlPath)
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing splash $splash")
                    }
                }
            }
        }
    }
}
