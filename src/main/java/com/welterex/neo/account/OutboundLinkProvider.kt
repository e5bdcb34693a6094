/*
 * Turns an OutboundPlace into the URI to open for it.
 */
package com.welterex.neo.account

import java.net.URI

interface OutboundLinkProvider {
    fun link(place: OutboundPlace): URI
}
