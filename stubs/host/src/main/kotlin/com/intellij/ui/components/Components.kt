// Stand-ins for the IDE platform's Swing component variants (JB*): plain Swing components here.
package com.intellij.ui.components

import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.SwingConstants

open class JBLabel(text: String = "", icon: Icon? = null, horizontalAlignment: Int = SwingConstants.LEADING) :
    JLabel(text, icon, horizontalAlignment) {
    constructor(icon: Icon?) : this("", icon)

    var isCopyable: Boolean = false
        private set

    /** A copyable label lets the user select its text: here it only records the wish. */
    fun setCopyable(copyable: Boolean): JBLabel = apply { isCopyable = copyable }
}

open class JBTextField(text: String = "") : JTextField(text)

open class JBCheckBox(text: String? = null, selected: Boolean = false) : JCheckBox(text, selected)
