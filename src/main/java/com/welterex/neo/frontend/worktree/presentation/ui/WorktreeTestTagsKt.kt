/*
 * A top-level tag for the new-worktree panel; JvmName places it in a JVM class named
 * WorktreeTestTagsKt.
 */
@file:JvmName("WorktreeTestTagsKt")

package com.welterex.neo.frontend.worktree.presentation.ui

const val NEW_WORKTREE_PANEL_TEST_TAG = "newWorktreePanel"
