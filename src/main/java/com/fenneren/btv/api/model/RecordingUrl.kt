/*
 * Holds a recording's video URL together with its expiry value, both as strings.
 */
package com.fenneren.btv.api.model

data class RecordingUrl(
    val expires: String,
    val videoUrl: String,
)
