// Stand-in for Jewel's platform icon keys (org.jetbrains.jewel.ui.icons): the host icons the plug-in names.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

/**
 * Each key holds a single path and names AllIconsKeys as its class, while Jewel's AllIconsKeys are
 * IntelliJIconKey values that carry a separate new-UI path and the platform's AllIcons class for
 * loading.
 */
private fun key(path: String): IconKey = PathIconKey(path, AllIconsKeys::class.java)

object AllIconsKeys {
    object Actions {
        val RealIntentionBulb = key("actions/realIntentionBulb.svg")
        val PreviousOccurence = key("actions/previousOccurence.svg")
        val NextOccurence = key("actions/nextOccurence.svg")
        val More = key("actions/more.svg")
        val Find = key("actions/find.svg")
        val Edit = key("actions/edit.svg")
        val Checked = key("actions/checked.svg")
        val Close = key("actions/close.svg")
        val Refresh = key("actions/refresh.svg")
        val Search = key("actions/search.svg")
        val Attach = key("actions/attach.svg")
        val Back = key("actions/back.svg")
        val Cancel = key("actions/cancel.svg")
        val Copy = key("actions/copy.svg")
        val Diff = key("actions/diff.svg")
        val Download = key("actions/download.svg")
        val Execute = key("actions/execute.svg")
        val Forward = key("actions/forward.svg")
        val GC = key("actions/gC.svg")
        val Help = key("actions/help.svg")
        val ListFiles = key("actions/listFiles.svg")
        val MenuOpen = key("actions/menuOpen.svg")
        val MenuSaveall = key("actions/menuSaveall.svg")
        val Rollback = key("actions/rollback.svg")
    }

    object General {
        val User = key("general/user.svg")
        val ChevronRight = key("general/chevronRight.svg")
        val Reset = key("general/reset.svg")
        val Add = key("general/add.svg")
        val ArrowDown = key("general/arrowDown.svg")
        val ArrowLeft = key("general/arrowLeft.svg")
        val ArrowRight = key("general/arrowRight.svg")
        val ChevronDown = key("general/chevronDown.svg")
        val ChevronUp = key("general/chevronUp.svg")
        val Close = key("general/close.svg")
        val Copy = key("general/copy.svg")
        val Delete = key("general/delete.svg")
        val Error = key("general/error.svg")
        val GreenCheckmark = key("general/greenCheckmark.svg")
        val ContextHelp = key("general/contextHelp.svg")
        val Locate = key("general/locate.svg")
        val Settings = key("general/settings.svg")
        val Show = key("general/show.svg")
        val Warning = key("general/warning.svg")
    }

    object Run {
        val Stop = key("run/stop.svg")
    }

    object CodeWithMe {
        val DirectCall = key("codewithme/directCall.svg")
    }

    object Debugger {
        val Console = key("debugger/console.svg")
    }

    object Duplicates {
        val SendToTheRightGrayed = key("duplicates/sendToTheRightGrayed.svg")
    }

    object Toolwindows {
        val Task = key("toolwindows/task.svg")
        val ToolWindowPalette = key("toolwindows/toolWindowPalette.svg")
        val ToolWindowRun = key("toolwindows/toolWindowRun.svg")
    }

    object Vcs {
        val Push = key("vcs/push.svg")
        val Branch = key("vcs/branch.svg")
    }

    object Nodes {
        val Desktop = key("nodes/desktop.svg")
        val Plugin = key("nodes/plugin.svg")
    }

    object Ide {
        val External_link_arrow = key("ide/external_link_arrow.svg")
    }
}
