package com.welterex.neo.http

import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.text.Charsets

/** Кодирует пары «имя = значение» в формате `application/x-www-form-urlencoded`. */
fun formEncoded(vararg parameters: Pair<String, String>): String =
    parameters.joinToString("&") { (name, value) -> name + "=" + URLEncoder.encode(value, Charsets.UTF_8) }

/** Разбирает form-представление обратно в пары «имя = значение». */
fun formDecoded(encoded: String?): Map<String, String> =
    (encoded ?: "").split("&")
        .filter { it.isNotEmpty() }
        .associate { pair ->
            URLDecoder.decode(pair.substringBefore("="), Charsets.UTF_8) to
                URLDecoder.decode(pair.substringAfter("=", ""), Charsets.UTF_8)
        }
