/*
 * Defines the closed set of account-panel actions, each tagged with a fixed control string. Data
 * objects carry no payload, while the data classes also carry an outbound place or pasted token
 * text.
 */
package com.welterex.neo.frontend.account.presentation.action

import com.welterex.neo.account.OutboundPlace
import java.util.UUID

/**
 * Because the class is sealed, a when over AccountAction can be exhaustive without an else branch.
 */
sealed class AccountAction(val control: String) {
    // Popup toggle
    data object TogglePopup : AccountAction("toggleAccountPopup")

    data object BuyCredits : AccountAction("buyCredits")
    data object RefreshAccount : AccountAction("refreshAccount")
    data object SignOut : AccountAction("signOut")
    data object SignIn : AccountAction("signIn")
    data object CancelSignIn : AccountAction("cancelSignIn")

    /**
     * With no argument this targets CABINET_OVERVIEW, and equality compares place.
     */
    data class ManageAccount(
        val place: OutboundPlace = OutboundPlace.CABINET_OVERVIEW,
    ) : AccountAction("manageAccount")

    data class ComparePlans(
        val place: OutboundPlace = OutboundPlace.ACCOUNT_PLANS,
    ) : AccountAction("comparePlans")

    data object ToggleOfflineGuide : AccountAction("toggleOfflineGuide")
    data object CopyLoginLink : AccountAction("copyLoginLink")
    data object CopyMachineCode : AccountAction("copyMachineCode")
    data object RemoveOfflineToken : AccountAction("removeOfflineToken")
    data object DismissSessionExpired : AccountAction("dismissSessionExpired")
    data object SignInAfterSessionExpired : AccountAction(SIGN_IN_AFTER_SESSION_EXPIRED)
    data class PasteOfflineToken(
        val text: String,
        val editId: UUID? = null,
    ) : AccountAction("pasteOfflineToken")

    companion object {
        /**
         * As a const, this string can also be used in annotations and other compile-time contexts.
         */
        const val SIGN_IN_AFTER_SESSION_EXPIRED = "signInAfterSessionExpired"
    }
}
