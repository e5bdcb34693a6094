@file:JvmName("PromptTabKeyKt")

package com.welterex.neo.frontend.chat.presentation.component.prompt

/** Clears the collapsed tab when it is [owner]; otherwise keeps it. */
fun PromptTabKey?.collapsedIfOwnedBy(owner: PromptTabKey): PromptTabKey? = if (this == owner) null else this
