/*
 * Holds a form's entered values, reports problems only for the fields currently shown, and runs
 * one asynchronous add. Each edit updates the values and clears any earlier problem. Submitting
 * checks those problems and canSubmit, marks the form busy, snapshots the values and launches add
 * in the given scope. It then records either success, which disables further submits, or the
 * failure's detail. Closing cancels an add that is still running.
 */
package com.welterex.neo.frontend.chat.application.config

import com.welterex.neo.failure.toFailure
import com.welterex.neo.platform.facade.workspace.SettingsField
import com.welterex.neo.platform.facade.workspace.SettingsFieldProblem
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.platform.facade.workspace.SettingsFormState
import com.welterex.neo.platform.facade.workspace.shown
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A form that adds one native config entry: it holds the entered values,
 * validates the shown fields and submits them through [add].
 */
internal class NativeConfigAddForm(
  private val scope: CoroutineScope,
  override val title: String,
  override val fields: List<SettingsField>,
  private val validate: (Map<String, String>) -> List<SettingsFieldProblem>,
  private val add: suspend (Map<String, String>) -> Unit,
) : SettingsForm {

  /**
   * A null label goes with check() doing nothing.
   */
  override val checkLabel: String? = null

  /**
   * Keyed by field id; each value is stored trimmed, so surrounding spaces never reach validate or
   * add.
   */
  private val values = MutableStateFlow<Map<String, String>>(emptyMap())
  /**
   * This form offers no choices, so none is required before submit.
   */
  private val mutableState = MutableStateFlow(SettingsFormState(choiceRequired = false))
  /**
   * The running add, kept only so close() can cancel it.
   */
  private var adding: Job? = null

  override val state: StateFlow<SettingsFormState> = mutableState.asStateFlow()

  override fun edit(fieldId: String, value: String) = values.update { it + (fieldId to value.trim()) }.also {
    mutableState.update { state -> state.copy(problem = null) }
  }

  /** The validation problems of the fields that are currently shown. */
  override fun problems(): List<SettingsFieldProblem> {
    // A problem on a hidden field is dropped, so it cannot block submit.
    val shown = fields.shown(values.value).map { it.id }.toSet()
    return validate(values.value).filter { it.fieldId in shown }
  }

  // This form offers no check.
  override fun check() = Unit

  // This form has no choices.
  override fun choose(choiceId: String, chosen: Boolean) = Unit

  override fun submit() {
    if (problems().isNotEmpty() || !mutableState.value.canSubmit) return
    // Taken before launching, so edits made while busy do not change what is added.
    val entered = values.value
    mutableState.update { it.copy(working = true, problem = null) }

    adding = scope.launch {
      val problem = try {
        add(entered)
        null
      } catch (cancelled: CancellationException) {
        throw cancelled
      } catch (cause: Exception) {
        cause.toFailure().detail
      }
      // After a success the form is done and canSubmit is false, so later submit calls return
      // early; a failure keeps submit open for a retry.
      mutableState.update { it.copy(working = false, problem = problem, done = problem == null) }
    }
  }

  override fun close() {
    adding?.cancel()
  }
}
