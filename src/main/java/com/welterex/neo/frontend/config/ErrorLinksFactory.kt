/*
 * Builds the error card's link callbacks. Contacting support opens a prefilled mailto through the
 * browser port, and the community button opens a fixed page. supportMail assembles the subject and
 * body, and encode percent-encodes them.
 */
package com.welterex.neo.frontend.config

import com.welterex.neo.platform.facade.browser.BrowserPort
import com.welterex.neo.ui.foundation.card.ErrorLinks
import java.net.URLEncoder

/** Open the support mailto seeded with the product, version and error; Discord link. */
fun errorLinks(browser: BrowserPort, pluginVersion: String): ErrorLinks =
    ErrorLinks(
        communityLabel = "Join Discord",
        onReport = { message, details ->
            browser.openWithoutConfirmation(supportMail(pluginVersion, message, details))
        },
        onJoinCommunity = { browser.openWithoutConfirmation("https://acme.example/t/l/discord") },
    )

private fun supportMail(pluginVersion: String, message: String, details: String?): String {
    val product = "Acme AI Agent $pluginVersion"
    // Details are dropped when null or identical to the message, so the body is the product line,
    // the message and any distinct details, separated by blank lines.
    val body = listOfNotNull(product, message, details?.takeIf { it != message }).joinToString("\n\n")
    return "mailto:support@acme.example" +
        "?subject=" + encode("$product: $message") +
        "&body=" + encode(body)
}

/**
 * URLEncoder uses form encoding, which turns spaces into '+', so each '+' becomes %20 for mail
 * clients; a literal plus is already %2B and stays intact.
 */
private fun encode(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
