package com.fenneren.btv.api.body

/**
 * Body of POST devices/create_code: the device asking for an activation code.
 */
data class CreateActivationCodeRequestBody(
    val id: String
)
