package com.welterex.neo.ui.foundation.layout

/** Defaults for a resizable row. */
public object ResizableRowDefaults {
  /** Initial leading pane width as a fraction of the available space. */
  public const val InitialFraction: Float = 0.5f

  /** Minimum pane width as a fraction of the available space. */
  public const val MinFraction: Float = 0.2f
}
