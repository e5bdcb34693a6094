@file:JvmName("ReviewPanelTestTagsKt")

package com.welterex.neo.frontend.review.presentation.ui

/** Tag on the review panel surface. */
const val REVIEW_PANEL_TEST_TAG: String = "reviewPanel"
