/*
 * Wraps a failed call in one exception that records whether it was an auth or a connection
 * failure, plus the HTTP code and error body when a response arrived. The private constructor
 * leaves the companion factories as the only way to build one.
 */
package com.fenneren.btv.api.response

import retrofit2.Response

class CallException private constructor(
    val isAuthError: Boolean,
    val isConnectionError: Boolean,
    val code: Int?,
    val errorBody: String?,
    message: String?,
    cause: Throwable?,
) : Exception(message, cause) {
    companion object {
        /**
         * 401 and 403 count as auth errors, and the error body is read fully and decoded as UTF-8,
         * or left null when absent.
         */
        fun fromResponse(response: Response<*>): CallException {
            return CallException(
                response.code() == 401 || response.code() == 403,
                false,
                response.code(),
                response.errorBody()?.bytes()?.toString(Charsets.UTF_8),
                null,
                null,
            )
        }

        fun fromException(message: String? = null, cause: Throwable? = null): CallException {
            return CallException(false, false, null, null, message, cause)
        }

        fun noConnection(message: String? = null, cause: Throwable? = null): CallException {
            return CallException(false, true, null, null, message, cause)
        }
    }

    /**
     * Returns a copy that keeps every field and the cause, because a Throwable's message can't be
     * reassigned.
     */
    fun setMessage(message: String?): CallException {
        return CallException(isAuthError, isConnectionError, code, errorBody, message, cause)
    }
}
