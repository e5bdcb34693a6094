/*
 * Builds Compose enter, exit and content transitions from a MotionEdge and a MotionPace, and keeps
 * no state. Each builder picks the vertical or horizontal primitive from the edge. It then uses
 * Compose's default spec for Natural, or passes a Timed pace through spec or offsetSpec, and adds
 * a fade at that same pace. Slides reuse expand and collapse with their fade switched off, so each
 * result carries only one fade. The ContentTransform builders pair a slide-in with a slide-out
 * whose edge comes from opposite().
 */
package com.welterex.neo.ui.foundation.motion

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.fadeIn as composeFadeIn
import androidx.compose.animation.fadeOut as composeFadeOut

/**
 * Composes Compose's enter/exit primitives into the named transitions the UI
 * animates with.
 *
 * Functions take a [MotionPace]: [MotionPace.Natural] uses Compose's default specs,
 * a [MotionPace.Timed] pace uses its own duration and delay.
 *
 * [fadeIn] and [fadeOut] are passed **explicitly** onto the shapes below at the same
 * pace, so every shape fades in step with its size or offset change.
 */
object MotionTransitions {

    /**
     * Default divisor for stepSlide, so a step travels a quarter of the content's width; for a 400
     * px width that is 400 / 4 = 100 px.
     */
    private const val STEP_SLIDE_FRACTION = 4

    /** Fade in at [pace]. */
    fun fadeIn(pace: MotionPace = MotionPace.Natural): EnterTransition = when (pace) {
        // Natural calls the Compose primitive with no spec argument, so Compose's default spec
        // applies; only a Timed pace goes through spec.
        MotionPace.Natural -> composeFadeIn()
        is MotionPace.Timed -> composeFadeIn(pace.spec())
    }

    /** Fade out at [pace]. */
    fun fadeOut(pace: MotionPace = MotionPace.Natural): ExitTransition = when (pace) {
        // Same Natural/Timed split as fadeIn, so a fadeIn and a fadeOut at the same pace are timed
        // alike.
        MotionPace.Natural -> composeFadeOut()
        is MotionPace.Timed -> composeFadeOut(pace.spec())
    }

    /**
     * Expand size from [from]. [fade] (on by default) adds a fade-in at the **same**
     * [pace] via [fadeIn].
     */
    fun expand(from: MotionEdge, pace: MotionPace = MotionPace.short, fade: Boolean = true): EnterTransition {
        // Top and Bottom expand vertically and Start and End horizontally; the edge also picks the
        // alignment the growth starts from, through vertical() or horizontal().
        val grow = when (pace) {
            MotionPace.Natural -> when (from) {
                MotionEdge.Top, MotionEdge.Bottom -> expandVertically(expandFrom = from.vertical())
                MotionEdge.Start, MotionEdge.End -> expandHorizontally(expandFrom = from.horizontal())
            }
            is MotionPace.Timed -> when (from) {
                MotionEdge.Top, MotionEdge.Bottom -> expandVertically(pace.spec(), from.vertical())
                MotionEdge.Start, MotionEdge.End -> expandHorizontally(pace.spec(), from.horizontal())
            }
        }
        // The + operator merges both transitions so they run at once rather than one after the
        // other.
        return if (fade) grow + fadeIn(pace) else grow
    }

    /**
     * Shrink size towards [towards] — the mirror of [expand], sharing its [pace].
     * [fade] adds the matching [fadeOut].
     */
    fun collapse(towards: MotionEdge, pace: MotionPace = MotionPace.short, fade: Boolean = true): ExitTransition {
        // Mirrors expand branch for branch, so a collapse towards an edge undoes an expand from
        // that same edge.
        val shrink = when (pace) {
            MotionPace.Natural -> when (towards) {
                MotionEdge.Top, MotionEdge.Bottom -> shrinkVertically(shrinkTowards = towards.vertical())
                MotionEdge.Start, MotionEdge.End -> shrinkHorizontally(shrinkTowards = towards.horizontal())
            }
            is MotionPace.Timed -> when (towards) {
                MotionEdge.Top, MotionEdge.Bottom -> shrinkVertically(pace.spec(), towards.vertical())
                MotionEdge.Start, MotionEdge.End -> shrinkHorizontally(pace.spec(), towards.horizontal())
            }
        }
        // With fade false only the size change runs; slideOut relies on this to avoid a second
        // fade-out.
        return if (fade) shrink + fadeOut(pace) else shrink
    }

    /**
     * Slide in from [edge] while fading and (optionally) growing. [fraction] scales the
     * travel (`1` = a full edge, larger = shallower).
     */
    fun slideIn(
        edge: MotionEdge,
        pace: MotionPace = MotionPace.Natural,
        fraction: Int = 1,
        grow: Boolean = false,
    ): EnterTransition {
        // The lambda gets the full size in pixels and returns the starting offset, negative for
        // Top and Start. With a full height of 401 and fraction 4, Bottom starts at 100, because
        // integer division drops the remainder. Fraction must not be zero, or the division throws.
        val slide = when (edge) {
            MotionEdge.Top -> slideInVertically(pace.offsetSpec()) { full -> -full / fraction }
            MotionEdge.Bottom -> slideInVertically(pace.offsetSpec()) { full -> full / fraction }
            MotionEdge.Start -> slideInHorizontally(pace.offsetSpec()) { full -> -full / fraction }
            MotionEdge.End -> slideInHorizontally(pace.offsetSpec()) { full -> full / fraction }
        }
        val shaped = if (grow) slide + expand(edge, pace, fade = false) else slide
        return shaped + fadeIn(pace)
    }

    /**
     * Slide out towards [edge] while fading out and (optionally) shrinking — the exit
     * counterpart of [slideIn].
     */
    fun slideOut(
        edge: MotionEdge,
        pace: MotionPace = MotionPace.Natural,
        fraction: Int = 1,
        shrink: Boolean = false,
    ): ExitTransition {
        // The exit offsets use the same sign rules as slideIn: Top and Start leave towards
        // negative offsets, and Bottom and End towards positive ones.
        val slide = when (edge) {
            MotionEdge.Top -> slideOutVertically(pace.offsetSpec()) { full -> -full / fraction }
            MotionEdge.Bottom -> slideOutVertically(pace.offsetSpec()) { full -> full / fraction }
            MotionEdge.Start -> slideOutHorizontally(pace.offsetSpec()) { full -> -full / fraction }
            MotionEdge.End -> slideOutHorizontally(pace.offsetSpec()) { full -> full / fraction }
        }
        // Collapse skips its own fade for the same reason slideIn skips expand's fade.
        val shaped = if (shrink) slide + collapse(edge, pace, fade = false) else slide
        return shaped + fadeOut(pace)
    }

    /**
     * A plain crossfade at [pace]. The clipping [SizeTransform] snaps the size change
     * instantly instead of animating it.
     */
    fun crossfade(pace: MotionPace = MotionPace.short): ContentTransform =
        ContentTransform(
            fadeIn(pace),
            fadeOut(pace),
            sizeTransform = SizeTransform(clip = true) { _, _ -> Motion.instant() },
        )

    /**
     * Moves forward/backward in a **short step**: horizontal, at a long pace, travelling
     * 1/[fraction] of the content's width. [forward] enters from the end and exits
     * towards the start; back goes the other way. The size change snaps without clipping.
     */
    fun stepSlide(forward: Boolean, fraction: Int = STEP_SLIDE_FRACTION): ContentTransform {
        // Forward enters from End and leaves towards Start; back enters from Start and leaves
        // towards End. Both sides divide their travel by the same fraction.
        val enterFrom = if (forward) MotionEdge.End else MotionEdge.Start
        return ContentTransform(
            slideIn(enterFrom, MotionPace.Long, fraction),
            slideOut(enterFrom.opposite(), MotionPace.Long, fraction),
            sizeTransform = SizeTransform(clip = false) { _, _ -> Motion.instant() },
        )
    }

    /**
     * Crosses vertically: forward enters the next item from below (Bottom) and exits
     * the current up (Top); back enters from above (Top) and exits down. Each of
     * [enterFraction]/[exitFraction] divides a side's travel (`1` = its full height,
     * `2` = half), and the fade softens the overlap.
     */
    fun screenCrossing(forward: Boolean, enterFraction: Int, exitFraction: Int): ContentTransform {
        // Forward enters from Bottom and the exit edge comes from opposite(), so the two sides
        // always move the same way along the vertical axis.
        val enterFrom = if (forward) MotionEdge.Bottom else MotionEdge.Top
        // The enter uses a Timed pace so it starts after a short delay, while the exit
        // runs at the medium pace.
        val enterPace = MotionPace.Timed(durationMillis = MotionDurations.Long, delayMillis = MotionDelays.Overlap)
        // togetherWith builds the ContentTransform with Compose's default SizeTransform, unlike
        // the other builders here, which set their own or pass null.
        return (slideIn(enterFrom, enterPace, enterFraction) togetherWith
            slideOut(enterFrom.opposite(), MotionPace.medium, exitFraction))
    }

    /**
     * Shifts content vertically: the incoming item slides in from the bottom while the
     * outgoing one slides out to the top, both at a long pace, with no size transform.
     */
    fun slotMachine(): ContentTransform =
        ContentTransform(
            slideIn(MotionEdge.Bottom, MotionPace.Long),
            slideOut(MotionEdge.Top, MotionPace.Long),
            sizeTransform = null,
        )
}
