// Stand-in for the IDE platform's EditorEx: an editor with its gutter component.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.Editor
import javax.swing.JComponent

interface EditorEx : Editor {
    val gutterComponentEx: JComponent
}
