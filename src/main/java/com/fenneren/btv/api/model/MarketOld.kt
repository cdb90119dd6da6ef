/*
 * Holds a market's URLs, product name and a list of display images, and resolves header, splash
 * and logo image URLs for the current device type.
 */
package com.fenneren.btv.api.model

import com.fenneren.btv.application.BtvApplication

data class MarketOld(
        val desktopUrl: String,
        val faqUrl: String,
        val location: String,
        val productName: String,
        val websiteUrl: String,
        val displayImages: List<DisplayImage>
) {
    private fun getUrl(kind: String): String? {
        val deviceType = if (BtvApplication.isTv) "tv" else "mobile"
        var url: String? = null
        // An exact device match stops the loop at once, while an "all" match is kept but may be
        // replaced by a later one. For example, [("all","logo",A), ("tv","logo",B)] yields B on TV
        // and A on mobile.
        for ((device, imageKind, displayImageUrl) in displayImages) {
            if (imageKind == kind) {
                if (device == deviceType) {
                    // Device specific, just use this url.
                    url = displayImageUrl
                    break
                } else if (device == "all") {
                    url = displayImageUrl
                }
            }
        }
        // This is null when no entry has the requested kind for this device or "all".
        return url
    }

    val headerUrl get() = getUrl("header")
    val splashUrl get() = getUrl("splash")
    val logoUrl get() = getUrl("logo")
}
