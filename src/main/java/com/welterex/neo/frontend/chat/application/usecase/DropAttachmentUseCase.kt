/*
 * Decides from flavors alone whether a drag is offered, and converts the data to attachments only
 * when the drop arrives.
 */
package com.welterex.neo.frontend.chat.application.usecase

import com.welterex.neo.frontend.chat.application.attachment.TransferAttachment
import com.welterex.neo.frontend.chat.application.attachment.isImageBytes
import com.welterex.neo.frontend.chat.application.attachment.transferAttachmentOf
import com.welterex.neo.platform.facade.files.EDITOR_SELECTION_FLAVOR
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/**
 * The drop boundary: whatever arrives under the cursor is turned into
 * [TransferAttachment]s.
 */
class DropAttachmentUseCase {

    /**
     * A drag is accepted only if it carries a file list, an image, an editor
     * selection or image bytes. Decided from the DataFlavors alone.
     */
    fun accepts(flavors: List<DataFlavor>): Boolean = flavors.any {
        // An empty flavor list yields false, and any() stops at the first matching flavor.
        it == DataFlavor.javaFileListFlavor ||
            it == DataFlavor.imageFlavor ||
            it == EDITOR_SELECTION_FLAVOR ||
            it.isImageBytes()
    }

    /**
     * Reads the dropped data into references. Never throws: a failed read
     * yields an empty list.
     */
    operator fun invoke(transferable: Transferable): List<TransferAttachment> = try {
        // All conversion is delegated here, and its result is returned unchanged.
        transferAttachmentOf(transferable)
    } catch (_: Throwable) {
        // Any exception or error raised while reading ends up here, so callers see the same empty
        // list for a failed read as for a drop with nothing usable.
        emptyList()
    }
}
