/*
 * Holds an error code, an optional message and optional per-key message lists.
 */
package com.fenneren.btv.api.model

data class PintoClientError(
        val code: String,
        val message: String?,
        val errors: Map<String, List<String>>?
)
