package com.fenneren.btv.util

import app.solrarel.AiringManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import androidx.core.content.ContextCompat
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
import app.resids.DimenIds
import app.resids.DrawableIds

object LogoImageUtil {

    private val TAG = AppUtils.tagFor(LogoImageUtil::class.java)

    /**
     * Get the most recent logo image or default logo, scaled maintaining ratio
     * @return logo image
     */
    fun getLogoDrawable(): Drawable? {
        // Holds the file name from the last logo download, relative to the app's private files.
        val imgLogo = PreferencesHelper.getString("image_logo", null)

        var logoIcon: Drawable? = null
        // Try to create from stored user data
        if (AuthManager.isSignedIn && !imgLogo.isNullOrEmpty()) {
            val context = BtvApplication.requireApplication()
            // Width 0 lets the width follow the image ratio, with height fixed by logoHeight;
            // CENTER_INSIDE only affects requests with both sides set.
            val iconBitmap = SplashImageUtil.decodeScaledBitmap(context.getFileStreamPath(imgLogo).absolutePath, 0, 0, context.resources.getDimensionPixelSize(DimenIds.logoHeight), ImageView.ScaleType.CENTER_INSIDE)
            if (iconBitmap != null) {
                logoIcon = BitmapDrawable(context.resources, iconBitmap)
            }
        }
        // If none found or there is no stored path, use the default logo
        if (logoIcon == null) {
            // The bundled default is the fallback when there is no stored logo or its decode
            // fails.
            logoIcon = ContextCompat.getDrawable(BtvApplication.requireApplication(), DrawableIds.defaultLogo)
        }
        return logoIcon
    }

    /** Posted when a new logo has been stored */
    class LogoChangedEvent

    /**
     * Download the logo image of the current market, if one exists, and store its file name,
     * deleting the previously stored logo file.
     */
    fun fetchLogo() {
        val market = AiringManager.getMarket()
        if (market != null) {
            val imgLogo = market.logoImage
            if (imgLogo != null) {
                // Each call starts an uncancelled scope; overlapping calls may race on the stored
                // name.
                val fetchScope = CoroutineScope(Dispatchers.Main.immediate)
                fetchScope.launch {
                    try {
                        // A URL with no last segment throws here and is only logged by the outer
                        // catch.
                        val dlPath = Uri.parse(imgLogo).lastPathSegment!!
                        val mktIndex = imgLogo.lastIndexOf(dlPath)
                        // Everything before the file name is the base used to build the API.
                        val baseUrl = imgLogo.substring(0, mktIndex)
                        val api = RestClient.instance.createServiceAt(baseUrl, BitmapApi::class.java) as BitmapApi
                        val dlSuccessful = withContext(Dispatchers.IO) {
                            var dlStream: InputStream? = null
                            var writeStream: OutputStream? = null
                            try {
                                val response = api.fetchBitmap(dlPath).execute()
                                if (!response.isSuccessful) {
                                    throw CallException.fromResponse(response)
                                }
                                // Copies in 65535-byte chunks, writing only the count read each
                                // time.
                                val array = ByteArray(65535)
                                dlStream = response.body()!!.byteStream()
                                writeStream = BtvApplication.requireApplication().openFileOutput("$dlPath.part", Context.MODE_PRIVATE)
                                var read: Int
                                while (dlStream.read(array).also {read = it} != -1) {
                                    writeStream.write(array, 0, read)
                                }
                                writeStream.flush()
                                true
                            } catch (e: Exception) {
                                Log.e(TAG, "Error writing logo", e)
                                false
                            } finally {
                                // Both streams close whether or not the copy succeeded.
                                dlStream?.close()
                                writeStream?.close()
                            }
                        }
                        if (dlSuccessful) {
                            // The copy went to a side file, so a failed one leaves the stored
                            // file whole; a complete one takes the file's name now.
                            val app = BtvApplication.requireApplication()
                            app.getFileStreamPath("$dlPath.part").renameTo(app.getFileStreamPath(dlPath))
                            val current = PreferencesHelper.getString("image_logo", null)
                            // A same-named file was just replaced, so only a differently named
                            // old logo is deleted.
                            if (current != null && current != dlPath) {
                                BtvApplication.requireApplication().deleteFile(current)
                            }
                            PreferencesHelper.putString("image_logo", dlPath)
                            // The event is posted only after the new name is saved, so listeners
                            // calling getLogoDrawable see the new logo.
                            EventBusConfig.bus.post(LogoChangedEvent())
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Error parsing logo $imgLogo")
                    }
                }
            }
        }
    }
}
