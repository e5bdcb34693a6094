/*
 * Declares the two typed switch rejections, each carrying the requested identifier alongside its
 * detail message.
 */
package com.welterex.neo.failure

/**
 * Failures returned when a requested model or mode switch is rejected.
 */
sealed interface EngineCoreFailures : Failure.Known {
    data class ModelSwitchRejected(
        val modelId: String,
        override val detail: String,
    ) : EngineCoreFailures {
        /**
         * Both rejections report the configuration category, so handlers can treat them like
         * settings errors.
         */
        override val category: FailureCategory
            get() = FailureCategory.CONFIGURATION
    }

    data class ModeSwitchRejected(
        val modeId: String,
        override val detail: String,
    ) : EngineCoreFailures {
        override val category: FailureCategory
            get() = FailureCategory.CONFIGURATION
    }
}
