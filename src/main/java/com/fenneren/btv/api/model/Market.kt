/*
 * Describes a market with its links and images, and picks the splash image for the current device
 * type.
 */
package com.fenneren.btv.api.model

import com.fenneren.btv.application.BtvApplication

/**
 * @property splashUrl matching the aspect ratio of the device
 */
data class Market(
        val id: Int,
        val name: String,
        val location: String,
        val faqUrl: String,
        val websiteUrl: String,
        val logoImage: String,
        val backgroundImage: String,
        val splashLandscapeImage: String,
        val splashPortraitImage: String
) {
    /**
     * This is evaluated on every read, so it follows BtvApplication.isTv at call time rather than
     * when the object was built.
     */
    val splashUrl get() = if (BtvApplication.isTv) splashLandscapeImage else splashPortraitImage
}
