@file:JvmName("MentionStoreKt")

package com.welterex.neo.frontend.chat.repository

/** First code point of [MentionStore]'s private-use range. */
const val FIRST_MENTION_CHAR: Char = '\uE000'

/** Last code point of the private-use range [MentionStore] mints from. */
const val LAST_MENTION_CHAR: Char = '\uF8FF'
