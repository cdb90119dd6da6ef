/*
 * Holds one activation poll result; each flag compares status exactly, so any other value leaves
 * all three false.
 */
package com.fenneren.btv.api.model

data class ActivationStatus(
    val status: String,
    val activationCode: String,
    val user: User?,
    val accessToken: String?
) {
    val isPending: Boolean get() = status == "pending"
    val isActivated: Boolean get() = status == "activated"
    val isExpired: Boolean get() = status == "expired"
}
