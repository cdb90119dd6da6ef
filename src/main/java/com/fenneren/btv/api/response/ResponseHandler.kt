package com.fenneren.btv.api.response

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

interface ResponseHandler<T : Any> : Callback<T> {
    /**
     * Called when the server responds with valid data.
     *
     * @param response The response from the server.
     */
    fun onResponse(response: T) {
    }

    /**
     * Called when the server responds with no data.
     */
    fun onResponse() {
    }

    override fun onResponse(call: Call<T?>, response: Response<T?>) {
        if (response.isSuccessful) {
            // A successful response with a null body goes to the no-argument onResponse.
            response.body()?.let { onResponse(it) } ?: onResponse()
        } else {
            // Any non-2xx status is reported as a CallException with its HTTP code.
            onFailure(CallException.fromResponse(response))
        }
    }

    /**
     * Called when the call fails for some reason.
     *
     * Does not return the error if the call has been cancelled.
     *
     * @param error The error of the call.
     */
    fun onFailure(error: CallException)

    override fun onFailure(call: Call<T?>, t: Throwable) {
        // A cancelled call reports nothing. Every other transport failure is treated as a
        // connection error.
        if (!call.isCanceled) {
            onFailure(CallException.noConnection(cause = t))
        }
    }
}
