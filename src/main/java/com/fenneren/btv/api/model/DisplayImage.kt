/*
 * Holds an image URL tagged with its target device and purpose.
 */
package com.fenneren.btv.api.model

data class DisplayImage(
    val device: String,
    val purpose: String,
    val url: String
)
