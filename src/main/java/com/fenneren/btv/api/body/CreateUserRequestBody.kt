package com.fenneren.btv.api.body

/**
 * Body of POST users: the zip code of the market signed up for, and for e-mail sign-up the
 * e-mail and password. Null fields are left out of the JSON.
 */
data class CreateUserRequestBody(
    val zipcode: String?,
    val email: String?,
    val password: String?
)
