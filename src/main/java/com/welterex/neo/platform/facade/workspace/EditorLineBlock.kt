/*
 * Holds a keyed block of Swing content tied to one line of a file, with the component built on
 * demand by the content function.
 */
package com.welterex.neo.platform.facade.workspace

import java.nio.file.Path

import javax.swing.JComponent

class EditorLineBlock(
    val key: String,
    val path: Path,
    val line: Int,
    val content: () -> JComponent,
)
