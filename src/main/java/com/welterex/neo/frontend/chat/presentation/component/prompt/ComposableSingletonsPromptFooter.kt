/*
 * Holds two shared composable lambdas for footer slots; both bodies are empty, so either renders
 * nothing when placed.
 */
package com.welterex.neo.frontend.chat.presentation.component.prompt

import androidx.compose.runtime.Composable

/**
 * PromptFooter 中复用的空插槽 lambda。
 */
@Suppress("TestFunctionName")
public object ComposableSingletonsPromptFooter {
    internal val firstEmptySlot: @Composable() () -> Unit = {
    }

    internal val secondEmptySlot: @Composable() () -> Unit = {
    }

}
