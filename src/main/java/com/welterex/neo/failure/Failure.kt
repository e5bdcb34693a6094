/*
 * The typed failure interfaces here all extend Known, so a when over Failure separates them from
 * Unknown exhaustively.
 */
package com.welterex.neo.failure

/**
 * A failure with a detail message and a category.
 *
 * Expected failures are typed [Known] subtypes. [Unknown] holds unclassified [Throwable]s.
 */
sealed interface Failure {
    val detail: String

    val category: FailureCategory

    sealed interface Known : Failure

    data class Unknown(
        override val detail: String,
    ) : Failure {
        /**
         * Unclassified failures always count as internal.
         */
        override val category: FailureCategory
            get() = FailureCategory.INTERNAL
    }
}
