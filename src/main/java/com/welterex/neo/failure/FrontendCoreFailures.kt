/*
 * Groups the chat runtime's permanent failures as one sealed hierarchy under Failure.Known, so a
 * `when` over FrontendCoreFailures can be exhaustive. Each variant carries only the caller's
 * detail string and inherits its category from the interface getter.
 */
package com.welterex.neo.failure

/**
 * Permanent failures from the chat session runtime: chat deletion, scratch files,
 * image decoding, attachment formats and the session lifecycle.
 */
sealed interface FrontendCoreFailures : Failure.Known {

    /** Internal unless a variant says otherwise. */
    override val category: FailureCategory
        get() = FailureCategory.INTERNAL

    /**
     * Data-class equality compares only detail, so two failures with the same text are equal.
     */
    data class ChatDeleteFailed(
        override val detail: String,
    ) : FrontendCoreFailures

    data class ScratchFileWriteFailed(
        override val detail: String,
    ) : FrontendCoreFailures

    data class ImageDecodeFailed(
        override val detail: String,
    ) : FrontendCoreFailures

    data class UnsupportedAttachmentFormat(
        override val detail: String,
    ) : FrontendCoreFailures

    /** Session bootstrap died before reaching Ready. */
    data class SessionEndedBeforeReady(
        override val detail: String,
    ) : FrontendCoreFailures {
        /**
         * SessionEndedBeforeReady is the only variant here that replaces the inherited category,
         * reporting PROCESS instead.
         */
        override val category: FailureCategory
            get() = FailureCategory.PROCESS
    }
}
