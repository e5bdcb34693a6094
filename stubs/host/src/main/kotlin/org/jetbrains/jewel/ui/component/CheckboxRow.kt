// Stand-in for Jewel's CheckboxRow (org.jetbrains.jewel.ui.component): a clickable row with a drawn check box and its
// label; a click flips the state through onCheckedChange.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme

@Composable
fun CheckboxRow(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The accent is one fixed colour for both light and dark, not taken from a checkbox style as
    // in Jewel.
    val accent = Color(0xFF3574F0)
    Row(
        modifier.toggleable(value = checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val shape = RoundedCornerShape(3.dp)
        Box(
            Modifier.size(14.dp)
                .background(if (checked) accent else Color.Transparent, shape)
                .border(1.dp, if (checked) accent else JewelTheme.globalColors.borders.normal, shape),
            contentAlignment = Alignment.Center,
        ) {
            // A checked box shows a small white square, not the check mark icon that Jewel draws.
            if (checked) Box(Modifier.size(6.dp).background(Color.White, RoundedCornerShape(1.dp)))
        }
        Text(text, color = if (enabled) Color.Unspecified else JewelTheme.globalColors.text.disabled)
    }
}
