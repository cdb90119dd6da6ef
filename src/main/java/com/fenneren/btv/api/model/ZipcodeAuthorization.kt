package com.fenneren.btv.api.model

/**
 * Represents a zipcode authorization response.
 */
data class ZipcodeAuthorization(
    val authorized: Boolean,
)
