@file:JvmName("SettingsFormConfigurableKt")

package com.welterex.neo.platform.facade.intellij.workspace

/** Prefix shared by every dynamic settings page. */
private const val FORM_ID_PREFIX = "com.welterex.neo.settings.form."

/** The config id of the dynamic page at [slot]. */
fun formConfigurableId(slot: Int): String = "$FORM_ID_PREFIX$slot"
