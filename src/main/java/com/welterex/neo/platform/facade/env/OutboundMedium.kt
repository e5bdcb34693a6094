package com.welterex.neo.platform.facade.env

/**
 * 出站介质（outbound medium）的字符串值。
 */
@JvmInline
value class OutboundMedium(val value: String)
