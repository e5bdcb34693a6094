/*
 * Keeps "the server answered" apart from "nothing came back", so a status code exists only when a
 * response was actually read.
 */
package com.welterex.neo.http

import java.io.IOException

/**
 * Итог HTTP-обмена: ответ сервера с любым статусом — [Received],
 * неудача транспорта — [NotReceived].
 */
sealed interface HttpAnswer {
    data class Received(val statusCode: Int, val body: String) : HttpAnswer {
        val isSuccess: Boolean
            get() = HttpStatus.isSuccess(statusCode)
    }

    data class NotReceived(val cause: IOException) : HttpAnswer
}
