/*
 * Provides two pieces for a history search field: a localized search label and a find icon.
 */
package com.welterex.neo.frontend.history.presentation.component

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.TextFieldValue
import com.welterex.neo.ui.foundation.text.stringResource
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.TextField
import org.jetbrains.jewel.ui.icons.AllIconsKeys

@Composable
fun SearchLabel() {
    Text(stringResource("history.search"))
}

@Composable
fun SearchIcon() {
    // A null description marks the icon as decorative, so accessibility services skip it.
    Icon(key = AllIconsKeys.Actions.Find, contentDescription = null)
}

@Composable
fun HistorySearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // remember has no key, so query is read only on the first composition, and the field shows its
    // local state after that.
    val textValue = remember { mutableStateOf(TextFieldValue(query)) }
    val handleQueryChange = remember(onQueryChange) {
        { value: TextFieldValue ->
            // Only report text edits; selection/composition changes stay local
            val textChanged = value.text != textValue.value.text
            // The value is stored even when the text is unchanged, so caret and selection moves
            // persist; moving the cursor in "abc" calls nothing.
            textValue.value = value
            if (textChanged) {
                onQueryChange(value.text)
            }
        }
    }
    // With empty text there is no trailing icon, so the clear button is removed.
    val trailingIcon: (@Composable () -> Unit)? = if (textValue.value.text.isEmpty()) {
        null
    } else {
        {
            HistoryActionButton(
                leadingIcon = AllIconsKeys.Actions.Close,
                modifier = Modifier.testTag("history-search-clear"),
                onClick = remember(onQueryChange) {
                    {
                        // The local value must be reset here because a new query does not flow
                        // back into textValue.
                        textValue.value = TextFieldValue("")
                        onQueryChange("")
                    }
                }
            )
        }
    }

    TextField(
        value = textValue.value,
        onValueChange = handleQueryChange,
        modifier = modifier
            .fillMaxWidth()
            .testTag("history-search"),
        leadingIcon = { SearchIcon() },
        placeholder = { SearchLabel() },
        trailingIcon = trailingIcon
    )
}
