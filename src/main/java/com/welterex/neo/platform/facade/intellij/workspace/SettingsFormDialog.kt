/*
 * Shows a SettingsForm as a modal IDE dialog and keeps it in step with the form's state. Building
 * the center panel seeds each field's starting value through edit, which records it locally and
 * forwards it to the form. A coroutine on the EDT then collects form.state into render, which
 * rebuilds the check boxes, updates the status line and enables OK. The locally held values decide
 * which rows are visible and which problems count. Disposing stops the collection and closes the
 * form.
 */
package com.welterex.neo.platform.facade.intellij.workspace

import com.welterex.neo.platform.facade.workspace.SettingsField
import com.welterex.neo.platform.facade.workspace.SettingsForm
import com.welterex.neo.platform.facade.workspace.SettingsFormState
import com.welterex.neo.platform.facade.workspace.shown
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * The IDE's own form dialog, for [SettingsForm]: one row per field, the comment
 * under it, errors on the control and beside it, an OK that submits, and an
 * optional check step when the form has a check label.
 */
internal class SettingsFormDialog(project: Project, private val form: SettingsForm) : DialogWrapper(project, true) {

    /** Collects the form's state on the EDT, in any modality so it runs while the dialog is open. */
    private val scope = CoroutineScope(Job() + Dispatchers.EDT + ModalityState.any().asContextElement())

    /**
     * Input component per field id; doValidateAll uses it to attach each problem, and drops a
     * problem whose field has no entry here.
     */
    private val inputs = mutableMapOf<String, JComponent>()

    /** One per field, so the ones not shown for the current values can be hidden. */
    private val rows = mutableMapOf<String, Row>()

    /** What each field currently holds, to decide which ones to show. */
    private val values = mutableMapOf<String, String>()

    /** Null when the form has no check label (a plain OK). */
    private val check: JButton? = form.checkLabel?.let { label ->
        JButton(label).apply { addActionListener { checkValues() } }
    }

    /** Check boxes for the choices the form currently offers. */
    private val choices = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }

    /**
     * Stays hidden until render has text for it.
     */
    private val status = JBLabel().apply { isVisible = false }

    /** What [choices] currently lists — rebuilt only when it changes, not on every state. */
    private var shownChoices: List<String> = emptyList()

    /**
     * The collection starts only after init() has built the panel through createCenterPanel, so
     * render finds the status label and buttons already in place.
     */
    init {
        title = form.title
        init()
        scope.launch { form.state.collect(::render) }
    }

    override fun createCenterPanel(): JComponent {
        val panel = panel {
            for (field in form.fields) {
                rows[field.id] = row(field.label) {
                    // A Table field throws IllegalStateException through error(), so a form that
                    // contains one cannot be opened in this dialog.
                    val swing = when (field) {
                        is SettingsField.Text -> cell(textField(field)).align(AlignX.FILL)
                        is SettingsField.Choice -> cell(choiceField(field))
                        is SettingsField.Table -> error("A form dialog has no table field: ${field.id}")
                    }
                    field.comment?.let { swing.comment(it) }
                    inputs[field.id] = swing.component
                }
            }
            // Runs after every row exists, so the values seeded by textField and choiceField
            // decide which rows start out visible.
            showFields()
            check?.let { button ->
                row { cell(button) }
                row { cell(choices) }
            }
            row { cell(status).align(AlignX.FILL) }
        }
        // Fixes the width at WIDTH, scaled by JBUI, and keeps the height the layout computed.
        panel.preferredSize = JBUI.size(WIDTH, panel.preferredSize.height)
        return panel
    }

    /** The problems [SettingsForm.problems] reports for fields currently shown, attached to their inputs. */
    override fun doValidateAll(): List<ValidationInfo> {
        // Visibility comes from the values recorded here, the same rule showFields applies to the
        // rows.
        val drawn = form.fields.shown(values).map { it.id }.toSet()
        return form.problems()
            .filter { it.fieldId in drawn }
            .mapNotNull { problem -> inputs[problem.fieldId]?.let { ValidationInfo(problem.message, it) } }
    }

    /** Records a value here and passes it on to the form. */
    private fun edit(fieldId: String, value: String) {
        values[fieldId] = value
        form.edit(fieldId, value)
    }

    private fun showFields() {
        val drawn = form.fields.shown(values).map { it.id }.toSet()
        for ((id, row) in rows) row.visible(id in drawn)
    }

    override fun doOKAction() {
        // The dialog is not closed here; it closes only when render later sees state.done.
        if (form.state.value.canSubmit) form.submit()
    }

    private fun checkValues() {
        val problems = doValidateAll()
        // Problems are drawn on their inputs, and form.check runs only when there are none.
        setErrorInfoAll(problems)
        if (problems.isEmpty()) {
            form.check()
        }
    }

    override fun dispose() {
        // Cancelling first stops further render calls before the form is closed and the dialog
        // disposed.
        scope.cancel()
        form.close()
        super.dispose()
    }

    /** Reports the initial value, if any, as an edit before building the input. */
    private fun textField(field: SettingsField.Text): JComponent = run {
        // When initial is null the box starts empty and no edit is sent, so the field is missing
        // from values until the user types.
        field.initial?.let { edit(field.id, it) }
        textInput(field.initial.orEmpty()) { edit(field.id, it) }
    }

    /**
     * Seeds the value from the initial one if it is among the options,
     * otherwise from the first option.
     */
    private fun choiceField(field: SettingsField.Choice): JComponent {
        // With options [a, b], an initial c seeds a. With no options, nothing is seeded.
        // choiceInput still receives the raw initial value.
        val selected = field.initial?.takeIf { it in field.options } ?: field.options.firstOrNull()
        selected?.let { edit(field.id, it) }
        return choiceInput(field, field.initial) { value ->
            edit(field.id, value)
            // Changing a choice can change which fields are shown, so visibility is recomputed and
            // the dialog resized.
            showFields()
            pack()
        }
    }

    private fun render(state: SettingsFormState) {
        // A finished form closes the dialog with the OK code and skips the remaining updates.
        if (state.done) {
            close(OK_EXIT_CODE)
            return
        }
        check?.isEnabled = !state.working

        // Rebuild the check boxes only when the offered choices change.
        val offered = state.choices.map { it.id }
        // Only the ids are compared. If the ids stay the same and only chosen flags change, the
        // boxes are not rebuilt and keep what the user ticked.
        if (offered != shownChoices) {
            shownChoices = offered
            choices.removeAll()
            for (choice in state.choices) {
                val box = JBCheckBox(choice.id, choice.chosen)
                box.addItemListener { form.choose(choice.id, box.isSelected) }
                choices.add(box)
            }
            choices.revalidate()
            choices.repaint()
            pack()
        }
        // While working, the status shows WORKING even if there is a problem.
        val text = when {
            state.working -> WORKING
            else -> state.problem
        }
        status.text = text.orEmpty()
        // The error colour is used only for a problem shown while not working; the working text
        // uses the help colour.
        status.foreground = if (state.problem != null && !state.working) {
            UIUtil.getErrorForeground()
        } else {
            UIUtil.getContextHelpForeground()
        }
        status.isVisible = text != null
        setOKActionEnabled(state.canSubmit)
        getButton(okAction)?.toolTipText = submitHint(state)
    }

    /** Says what a disabled OK waits for, rather than greying the button out and saying nothing. */
    private fun submitHint(state: SettingsFormState): String? {
        // Returns no hint when OK is enabled, while work is running, or when the form does not
        // require a choice.
        if (state.canSubmit || state.working || !state.choiceRequired) return null
        val label = form.checkLabel
        // With a check label "Scan" and no choices offered yet, the hint reads Press "Scan" first.
        return if (label != null && state.choices.isEmpty()) {
            "Press \"$label\" first"
        } else {
            CHOOSE_FIRST
        }
    }

    private companion object {
        const val WORKING = "Working"
        const val CHOOSE_FIRST = "Choose at least one option first"
        const val WIDTH = 480
    }
}
