// Stand-ins for the IDE platform's MasterDetailsStateService (where master-details pages keep their state),
// MessageDialogBuilder (a yes/no question in a Swing option pane) and JBPopup (an undecorated Swing window
// holding a component).
package com.intellij.openapi.ui

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import javax.swing.JOptionPane

@Service(Service.Level.PROJECT)
class MasterDetailsStateService {
    companion object {
        @JvmStatic
        fun getInstance(project: Project): MasterDetailsStateService = project.service()
    }
}

class MessageDialogBuilder private constructor(private val title: String, private val message: String) {
    private var yes = "Yes"
    private var no = "No"
    private var type = JOptionPane.QUESTION_MESSAGE

    fun asWarning() = apply { type = JOptionPane.WARNING_MESSAGE }
    fun yesText(text: String) = apply { yes = text }
    fun noText(text: String) = apply { no = text }

    @Suppress("UNUSED_PARAMETER")
    fun ask(project: Project?): Boolean = JOptionPane.showOptionDialog(
        null, message, title, JOptionPane.YES_NO_OPTION, type, null, arrayOf(yes, no), yes,
    ) == 0

    companion object {
        @JvmStatic
        fun yesNo(title: String, message: String): MessageDialogBuilder = MessageDialogBuilder(title, message)
    }
}
