/*
 * Holds the two shapes a creation request can take, as raw on-screen text. The use case matches on
 * the subtype to pick the request variant and reads branch and directory through the shared
 * properties, trimming both itself.
 */
package com.welterex.neo.frontend.worktree.presentation

/**
 * What the user needs to provide to create a worktree, as a value the dialog can hold.
 *
 * Strings, not paths: this is what is on screen, and validating a half-typed path means turning it
 * into a [java.nio.file.Path], which throws on input a user is allowed to produce. The translation
 * happens once, inside the use case.
 *
 * This is the UI's mirror of the facade's `WorktreeRequest`.
 */
sealed interface WorktreeForm {

    /**
     * Both subtypes override these, so the use case can validate the branch and directory before
     * it matters which kind of form it holds.
     */
    val branch: String
    val directory: String

    /**
     * Branch off a fresh branch from [startRef].
     *
     * A blank [startRef] is a legitimate, common case — "branch off the current branch" — and it is
     * for the use case to decide which ref that names, not the form to invent one it would then have
     * to display.
     */
    data class NewBranch(
        override val branch: String,
        val startRef: String,
        override val directory: String,
    ) : WorktreeForm

    /** Check out a branch that already exists. */
    data class ExistingBranch(
        override val branch: String,
        override val directory: String,
    ) : WorktreeForm
}
