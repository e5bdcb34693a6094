// Stand-in for Jewel's platform icon keys (org.jetbrains.jewel.ui.icons): the host icons the plug-in names.
package org.jetbrains.jewel.ui.icons

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.PathIconKey

private fun key(path: String): IconKey = PathIconKey(path, AllIconsKeys::class.java)

object AllIconsKeys {
    object Actions {
        val Checked = key("actions/checked.svg")
        val Close = key("actions/close.svg")
        val Refresh = key("actions/refresh.svg")
        val Search = key("actions/search.svg")
    }

    object General {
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
    }

    object Run {
        val Stop = key("run/stop.svg")
    }
}
