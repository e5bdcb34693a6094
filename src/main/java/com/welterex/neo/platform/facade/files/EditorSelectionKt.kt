@file:JvmName("EditorSelectionKt")

package com.welterex.neo.platform.facade.files

import java.awt.datatransfer.DataFlavor

/** The data flavor for editor selections. */
public val EDITOR_SELECTION_FLAVOR: DataFlavor = DataFlavor(EditorSelectionTransfer::class.java, "Editor selection")
