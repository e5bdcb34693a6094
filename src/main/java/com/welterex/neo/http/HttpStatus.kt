/*
 * Classifies HTTP status codes for the answers the clients read.
 */
package com.welterex.neo.http

/** HTTP status classes. */
object HttpStatus {
    /** A 2xx status: the server took the request. */
    fun isSuccess(statusCode: Int): Boolean = statusCode in 200..299
}
