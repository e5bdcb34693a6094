/*
 * Shared strings for HTTP header names, Content-Type values and content encodings, plus a helper
 * that formats a bearer token for the Authorization header.
 */
package com.welterex.neo.http

/** Имена заголовков запросов. */
const val CONTENT_TYPE_HEADER = "Content-Type"
const val USER_AGENT_HEADER = "User-Agent"
const val LOCATION_HEADER = "Location"
const val AUTHORIZATION_HEADER = "Authorization"
const val ACCEPT_ENCODING_HEADER = "Accept-Encoding"
const val DEVICE_ID_HEADER = "X-Device-ID"

/** Значения заголовка `Content-Type`. */
const val FORM_CONTENT_TYPE = "application/x-www-form-urlencoded"
/**
 * Labels a body that is itself a gzip file; unlike GZIP_ENCODINGS, which are Content-Encoding
 * values for a body compressed in transit.
 */
const val GZIP_CONTENT_TYPE = "application/gzip"
const val JSON_CONTENT_TYPE = "application/json"
const val TEXT_CONTENT_TYPE = "text/plain; charset=utf-8"

/** Кодировка содержимого «без сжатия». */
const val IDENTITY_ENCODING = "identity"

/** Контентные кодировки gzip; `x-gzip` — устаревший алиас `gzip`. */
val GZIP_ENCODINGS: Set<String> = setOf("gzip", "x-gzip")

/** Значение [AUTHORIZATION_HEADER] для bearer-токена: `Bearer <token>`. */
fun bearerAuthorization(accessToken: String): String = "Bearer $accessToken"
