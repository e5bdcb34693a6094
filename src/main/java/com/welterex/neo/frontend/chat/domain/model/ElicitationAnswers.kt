/*
 * Tracks a user's answers to the fields of open elicitation requests as an immutable value, where
 * every operation takes the list of asked fields and returns a new value. Most operations first
 * trim the state with within, so marks, texts and the cursor for fields no longer asked are
 * dropped before anything is read. A field's mark and its free text are stored separately: editing
 * sets a Typing mark and stores the text, and submitText, moveTo or submit turn non-blank text
 * into a Custom pick. The cursor is derived by position, which uses the explicit key if it is
 * still asked and otherwise the first unanswered field. submit hands out per-request picks only
 * when every required field is answered, and otherwise returns the merged answers to keep editing.
 */
package com.welterex.neo.frontend.chat.domain.model

import com.welterex.neo.plugin.engine.api.host.ElicitationPick

/**
 * How the user has answered the fields of the open elicitation requests.
 *
 * Each field holds at most one mark, either a resolved pick or free typing in progress. Every mutator
 * is `marks + (key to mark)`, so a field cannot hold two records. The marks are keyed by request and
 * field *identity* rather than by row position.
 *
 * The mark is a sealed type (resolved, or free typing), never a `null` sentinel, so "the picked value
 * is null" cannot be mistaken for "not started".
 *
 * The whole thing is immutable: operations return a new value.
 */
data class ElicitationAnswers(
    /** One record per field, the single source of what that field resolved to. */
    private val marks: Map<ElicitationFieldKey, Mark> = emptyMap(),
    /** In-progress free text per field, kept apart from [marks]. */
    private val texts: Map<ElicitationFieldKey, String> = emptyMap(),
    /** The field the user is on, when it has been set explicitly. */
    private val currentKey: ElicitationFieldKey? = null,
) {
    // --- derived position ----------------------------------------------------------------------

    /**
     * The field the user is on: the one set explicitly, else the first field not yet answered,
     * else 0.
     */
    fun position(asked: List<AskedField>): Int {
        // indexOfFirst gives -1 when currentKey is null or no longer asked, so the explicit cursor
        // only wins when it still points into asked.
        val openedAt = asked.indexOfFirst { it.key == currentKey }
        if (openedAt >= 0) return openedAt
        // If every field is answered, indexOfFirst gives -1 and the coercion yields 0; with three
        // answered fields and no cursor, the position is 0.
        return asked.indexOfFirst { !isAnswered(it.key) }.coerceAtLeast(0)
    }

    /**
     * Null only when asked is empty, because position always returns 0 or a valid index otherwise.
     */
    fun current(asked: List<AskedField>): AskedField? = asked.getOrNull(position(asked))

    /**
     * Whether every asked field is satisfied, the required ones being answered. Nothing asked is
     * never ready.
     */
    fun ready(asked: List<AskedField>): Boolean = asked.isNotEmpty() && asked.all(::isSatisfied)

    /**
     * Whether Submit will send, now: [ready] once the half-typed texts are recorded as answers
     * ([submit] relies on the same merge).
     */
    fun submittable(asked: List<AskedField>): Boolean =
        this.within(asked).withTypedTexts(asked).ready(asked)

    /** An optional field is never a reason to wait. */
    private fun isSatisfied(field: AskedField): Boolean =
        !field.definition.required || isAnswered(field.key)

    // --- building ------------------------------------------------------------------------------

    /**
     * A request has been given: keep whatever the user already answered on the asked fields, apply
     * the request's defaults to its fields that hold no mark yet, and, when no field is set explicitly,
     * bring the cursor to the request's first field.
     */
    fun ask(asked: List<AskedField>, requestId: String): ElicitationAnswers {
        // Drops state for fields that vanished, so a key that is asked again later starts clean.
        val carried = this.within(asked)
        // Any existing mark blocks the default, including a Typing mark, so a field being typed
        // into is never overwritten by a default.
        val defaults = asked
            .filter { it.key.requestId == requestId && it.key !in carried.marks }
            .mapNotNull { field -> field.defaultPick?.let { field.key to Mark.Picked(it) } }
        // An explicit cursor that is still asked is kept; only a missing one jumps to this
        // request's first field.
        return carried.copy(
            marks = carried.marks + defaults,
            currentKey = carried.currentKey ?: asked.firstOrNull { it.key.requestId == requestId }?.key,
        )
    }

    // --- reading -------------------------------------------------------------------------------

    /** The option values highlighted for [key]: one for a single select, many for a multi-select (in menu order). */
    fun chosenOptions(key: ElicitationFieldKey): List<String> = when (val mark = marks[key]) {
        is Mark.Picked -> when (val pick = mark.pick) {
            is ElicitationPick.Single -> listOf(pick.value)
            is ElicitationPick.Multiple -> pick.values
            // A typed answer highlights no option.
            is ElicitationPick.Custom -> emptyList()
        }
        // A Typing mark highlights nothing, so toggling on such a field starts from an empty set.
        Mark.Typing, null -> emptyList()
    }

    /** The in-progress free text for [key], empty when there is none. */
    fun text(key: ElicitationFieldKey): String = texts[key].orEmpty()

    /** Whether [key] is mid-type or holds a typed answer. */
    fun isTyping(key: ElicitationFieldKey): Boolean = when (marks[key]) {
        // A Custom pick also counts as typing, which lets submitText re-finalise a typed answer
        // after it was recorded.
        Mark.Typing -> true
        is Mark.Picked -> marks[key].let { mark -> mark is Mark.Picked && mark.pick is ElicitationPick.Custom }
        // The match covers the sealed Mark plus null, so no else branch is needed.
        null -> false
    }

    /** Whether [key] holds a resolved pick. */
    fun isAnswered(key: ElicitationFieldKey): Boolean = marks[key] is Mark.Picked

    // --- editing -------------------------------------------------------------------------------

    /**
     * The user chose [value] on the current field: a single select records and advances, a
     * multi-select toggles the value into the highlighted set and stays.
     */
    fun select(asked: List<AskedField>, value: String): ElicitationAnswers {
        // Each editing operation first trims to asked, so later map reads only see live fields.
        val live = this.within(asked)
        val field = live.current(asked) ?: return live
        // A single select moves on to the next unanswered field, wrapping around; a multi-select
        // keeps the cursor so the user can pick more.
        return if (field.multiSelect) live.toggle(field, value) else live.pick(asked, field, ElicitationPick.Single(value))
    }

    /** The user chose to type a free answer: start free typing on the current field, unless it already is. */
    fun startTyping(asked: List<AskedField>): ElicitationAnswers {
        val live = this.within(asked)
        val field = live.current(asked) ?: return live
        // A field already holding a Custom pick counts as typing and is left as it is.
        return if (field.acceptsText && !live.isTyping(field.key)) {
            // Any previous pick on the field is replaced by Typing, so it counts as unanswered
            // until the text is finalised; its stored text is kept.
            live.copy(marks = live.marks + (field.key to Mark.Typing), currentKey = field.key)
        } else {
            live
        }
    }

    /** The user is typing free text mid-way. */
    fun editText(asked: List<AskedField>, text: String): ElicitationAnswers {
        val live = this.within(asked)
        val field = live.current(asked) ?: return live
        return if (field.acceptsText) {
            // Every keystroke resets the mark to Typing, so editing a finalised Custom answer
            // reopens it until it is submitted again.
            live.copy(marks = live.marks + (field.key to Mark.Typing), texts = live.texts + (field.key to text), currentKey = field.key)
        } else {
            live
        }
    }

    /**
     * The user hit Enter in the free-text field: a non-blank string finalises that field as a
     * [ElicitationPick.Custom] and advances; blank does nothing.
     */
    fun submitText(asked: List<AskedField>): ElicitationAnswers {
        val live = this.within(asked)
        // Only a field that accepts text and is typing or holds a Custom pick can be finalised;
        // otherwise nothing changes.
        val field = live.current(asked)?.takeIf { it.acceptsText && live.isTyping(it.key) } ?: return live
        val value = live.text(field.key).trim()
        // Blank or whitespace-only text leaves the Typing mark, so a required field stays
        // unanswered.
        if (value.isEmpty()) return live
        val answered = live.record(field, ElicitationPick.Custom(value))
        // Unlike pick, this moves to the next field in order even if it is answered, and stays on
        // the last field.
        val next = answered.following(asked, field.key) ?: field
        return answered.copy(currentKey = next.key)
    }

    /**
     * Move the cursor to the field at [position]; out of range leaves it where it is.
     *
     * The field being left has its in-progress text recorded, exactly as Submit records it. An empty
     * box records nothing.
     */
    fun moveTo(asked: List<AskedField>, position: Int): ElicitationAnswers {
        val answers = this.within(asked)
        // An out-of-range position still returns the trimmed value, not this.
        val field = asked.getOrNull(position) ?: return answers
        val leaving = answers.current(asked)
        // The leaving field is the one at the current position, so its text is recorded before the
        // cursor changes.
        return (if (leaving != null) answers.withTypedText(leaving) else answers).copy(currentKey = field.key)
    }

    // --- submitting ----------------------------------------------------------------------------

    /**
     * Record the half-typed texts and, when every field is satisfied, hand out the picks per request
     * together with a fresh, empty value; otherwise hand back the recorded answers without picks.
     */
    fun submit(asked: List<AskedField>): ElicitationSubmission {
        // The same merge as submittable, so Submit sends exactly when submittable reports true.
        val folded = this.within(asked).withTypedTexts(asked)
        return when {
            // Not ready: the returned answers keep the recorded texts, so typed answers are not
            // lost.
            !folded.ready(asked) -> ElicitationSubmission(answers = folded)
            else -> ElicitationSubmission(
                answers = ElicitationAnswers(),
                // One map of field id to pick per request; only resolved picks are sent.
                picks = asked.groupBy { it.key.requestId }.mapValues { (_, fields) ->
                    fields.mapNotNull { f -> (folded.marks[f.key] as? Mark.Picked)?.let { f.key.fieldId to it.pick } }.toMap()
                },
            )
        }
    }

    // --- internals -----------------------------------------------------------------------------

    /** The part of this value that belongs to [asked], so vanished fields cannot weigh on [submittable]/[submit]. */
    fun within(asked: List<AskedField>): ElicitationAnswers {
        // A hash set keeps each filter to one lookup per entry.
        val keys = asked.mapTo(HashSet()) { it.key }
        return this.copy(
            marks = marks.filterKeys { it in keys },
            texts = texts.filterKeys { it in keys },
            currentKey = currentKey?.takeIf { it in keys },
        )
    }

    /**
     * Record [pick] on [field], then move to the next unanswered field after it, or stay if there is
     * none left.
     */
    private fun pick(asked: List<AskedField>, field: AskedField, pick: ElicitationPick): ElicitationAnswers {
        // Replaces any earlier mark on the field, including a Typing mark.
        val answered = this.record(field, pick)
        // The search wraps and includes field itself last, so after this record it yields another
        // unanswered field or null, and null keeps the cursor on field.
        val next = answered.nextUnanswered(asked, field.key) ?: field
        return answered.copy(currentKey = next.key)
    }

    /** Records every asked field's half-typed text as its answer. */
    private fun withTypedTexts(asked: List<AskedField>): ElicitationAnswers =
        asked.fold(this) { acc, field -> acc.withTypedText(field) }

    private fun withTypedText(field: AskedField): ElicitationAnswers {
        // Only a Typing mark is converted; a field that already holds a Custom pick keeps that
        // pick.
        if (marks[field.key] != Mark.Typing) return this
        // Blank text leaves the Typing mark in place rather than recording an empty Custom answer.
        return text(field.key).trim()
            .takeIf { it.isNotEmpty() }
            ?.let { this.record(field, ElicitationPick.Custom(it)) } ?: this
    }

    /** Record [pick] on [field], replacing whatever it held. */
    private fun record(field: AskedField, pick: ElicitationPick): ElicitationAnswers =
        this.copy(marks = marks + (field.key to Mark.Picked(pick)))

    /**
     * Toggle [value] in [field]'s highlighted set. The resulting menu-order value list is stored
     * through [AskedField.pickOf], or the mark is removed when it is empty. Cursor stays on [field].
     */
    private fun toggle(field: AskedField, value: String): ElicitationAnswers {
        // A field holding a Custom pick gives an empty set here, so the first toggle replaces the
        // typed answer.
        val chosen = chosenOptions(field.key).toSet()
        val next = if (value in chosen) chosen - value else chosen + value
        // Reorders to menu order: with options [a, b, c], chosen {c} and value a, next is {c, a}
        // and the stored list is [a, c].
        val ordered = field.optionValues.filter { it in next }
        // Deselecting the last value removes the mark, so the field becomes unanswered again
        // rather than holding an empty pick.
        val nextMarks = if (ordered.isEmpty()) marks - field.key else marks + (field.key to Mark.Picked(field.pickOf(ordered)))
        return this.copy(marks = nextMarks, currentKey = field.key)
    }

    /** The field that follows [key], or null when it was last. */
    private fun following(asked: List<AskedField>, key: ElicitationFieldKey): AskedField? =
        asked.getOrNull(asked.indexOfFirst { it.key == key } + 1)

    /** The first unanswered field after [after], wrapping into those before it; null when all are answered. */
    private fun nextUnanswered(asked: List<AskedField>, after: ElicitationFieldKey): AskedField? {
        // With four fields and after at index 2, the indices checked are 3, 0, 1, 2; an empty list
        // yields an empty range and null.
        val start = asked.indexOfFirst { it.key == after }
        return (1..asked.size)
            .map { asked[(start + it) % asked.size] }
            .firstOrNull { !isAnswered(it.key) }
    }

    /**
     * What a field holds: either a resolved pick, or free typing in progress. The in-progress text is
     * kept in [texts] rather than here.
     */
    sealed interface Mark {
        /**
         * A data object, so the != Mark.Typing check in withTypedText compares by equality.
         */
        data object Typing : Mark
        /**
         * Wraps the pick so a pick whose value is null still counts as answered.
         */
        data class Picked(val pick: ElicitationPick) : Mark
    }
}
