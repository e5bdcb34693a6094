/*
 * Empty object whose class anchors where BrandMark's logo resources resolve.
 */
package com.welterex.neo.frontend.onboarding.presentation.component

internal object BrandLogoOwner
