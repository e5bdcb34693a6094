// Stand-ins for the IDE platform's DialogPanel (a panel whose bound controls load, compare and save their
// values, and whose validators report problems), ValidationInfo and ComboBox.
package com.intellij.openapi.ui

import com.intellij.openapi.Disposable
import java.awt.LayoutManager
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel

class ValidationInfo(val message: String, val component: JComponent?) {
    override fun toString() = message
}

/** A control's binding to a value: [reset] loads it, [apply] saves it, [isModified] compares. */
class PanelBinding(val reset: () -> Unit, val apply: () -> Unit, val isModified: () -> Boolean)

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
    internal val bindings = mutableListOf<PanelBinding>()
    internal val validators = mutableListOf<() -> ValidationInfo?>()
    private var validating = false

    fun addBinding(binding: PanelBinding) {
        bindings += binding
    }

    fun addValidator(validator: () -> ValidationInfo?) {
        validators += validator
    }

    fun reset() = bindings.forEach { it.reset() }

    fun apply() = bindings.forEach { it.apply() }

    fun isModified(): Boolean = bindings.any { it.isModified() }

    /** Runs every validator, showing each problem as its control's tool tip. */
    fun validateAll(): List<ValidationInfo> = validators.mapNotNull { it() }

    /** Input validators run from now on as the user types, until [parent] is disposed. */
    fun registerValidators(parent: Disposable) {
        validating = true
        com.intellij.openapi.util.Disposer.register(parent) { validating = false }
    }

    internal val isValidating: Boolean get() = validating
}

open class ComboBox<E>(items: Array<E>) : JComboBox<E>(items)
