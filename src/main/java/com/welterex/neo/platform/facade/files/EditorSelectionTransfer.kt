/*
 * Serves as the representation class of EDITOR_SELECTION_FLAVOR, so data requested under that
 * flavor is expected as this type.
 */
package com.welterex.neo.platform.facade.files

/**
 * Payload carried under [EDITOR_SELECTION_FLAVOR], wrapping an [EditorSelection].
 */
public interface EditorSelectionTransfer {
    public val selection: EditorSelection
}
