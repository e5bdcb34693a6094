package com.welterex.neo.frontend.chat.presentation.component.tool

/**
 * Action d'arrêt optionnelle de [RunCard] : bouton Stop étiqueté [testTag]
 * qui déclenche [onStop].
 */
internal class RunCardStop(val testTag: String, val onStop: () -> Unit)
