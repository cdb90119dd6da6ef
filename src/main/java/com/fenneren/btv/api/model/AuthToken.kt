package com.fenneren.btv.api.model

/**
 * The sign-in service's tokens: the hosted login's token response (snake_case JSON) and the
 * user pool's authentication result. Kept in preferences as JSON.
 */
data class AuthToken(
    val accessToken: String,
    val refreshToken: String?,
    val idToken: String?,
    val tokenType: String?,
    val expiresIn: Int
)
