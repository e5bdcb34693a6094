/*
 * Holds the single preview-service failure, a page that has not loaded, which is reported as a
 * provider-unavailable failure.
 */
package com.welterex.neo.failure

/**
 * Structured failures for the preview service.
 */
sealed interface PreviewFailures : Failure.Known {
  /** The preview page has not loaded. */
  data class PageNotLoaded(override val detail: String) : PreviewFailures {
    override val category: FailureCategory get() = FailureCategory.PROVIDER_UNAVAILABLE
  }
}
