/*
 * Lists the two icons a mention row can show.
 */
package com.welterex.neo.frontend.chat.presentation.state

enum class MentionRowIcon { NAVIGATE, ATTACH }
