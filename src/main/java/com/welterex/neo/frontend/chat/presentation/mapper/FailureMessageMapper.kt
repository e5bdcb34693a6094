/*
 * Turns a failure category into a localized message resource and passes the brand name as an
 * argument to the messages that name the provider.
 */
package com.welterex.neo.frontend.chat.presentation.mapper

import com.welterex.neo.failure.FailureCategory
import com.welterex.neo.ui.foundation.text.UiText

internal object FailureMessageMapper {

    fun byCategory(category: FailureCategory, brand: String): UiText = when (category) {
        FailureCategory.CANCELLED ->
            UiText.Resource("failure.cancelled")
        FailureCategory.AUTHENTICATION ->
            UiText.Resource("failure.authentication", listOf(brand))
        FailureCategory.ACCOUNT_SERVICE_MISMATCH ->
            UiText.Resource("failure.accountServiceMismatch", listOf(brand))
        FailureCategory.PROVIDER_UNAVAILABLE ->
            UiText.Resource("failure.providerUnavailable", listOf(brand))
        FailureCategory.TIMEOUT ->
            UiText.Resource("failure.timeout", listOf(brand))
        // Configuration, process, tool and internal failures all share one generic message with no
        // brand argument.
        FailureCategory.CONFIGURATION,
        FailureCategory.PROCESS,
        FailureCategory.TOOL,
        FailureCategory.INTERNAL ->
            UiText.Resource("failure.unknown")
    }
}
