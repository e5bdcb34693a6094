package com.welterex.neo.ui.foundation.card

/**
 * Wires [ErrorCard]'s report and community links. [communityLabel] carries the community's
 * display name.
 */
class ErrorLinks(
    val communityLabel: String,
    val onReport: (status: String, details: String?) -> Unit,
    val onJoinCommunity: () -> Unit,
)
