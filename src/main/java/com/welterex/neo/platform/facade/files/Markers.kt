package com.welterex.neo.platform.facade.files

import java.nio.file.Path

/**
 * Highlight ranges drawn on a document.
 */
public interface Markers {
    /** Highlight [ranges] in the document at [path]. */
    public fun setMarkers(path: Path, ranges: List<TextRange>)

    /** Clear all previously applied markers. */
    public fun clear()
}
