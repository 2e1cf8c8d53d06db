package com.evnorio.axiaparticipant.data.pojo.apiError

/**
 * An API error as the screens show it: the HTTP status and the body's "message". Callers assign
 * the fields directly and also through the setters.
 */
class ErrorResponse {
    @JvmField
    var statusCode: Int? = null

    @JvmField
    var errorMessage: String? = null

    fun setStatusCode(statusCode: Int?) {
        this.statusCode = statusCode
    }

    fun setErrorMessage(errorMessage: String?) {
        this.errorMessage = errorMessage
    }
}
