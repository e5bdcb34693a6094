/*
 * Dialog texts for BrowserPort.open, each given as a lambda producing the string.
 */
package com.welterex.neo.platform.facade.browser

public class LinkConfirmation(
    public val title: () -> String,
    public val message: () -> String,
    public val open: () -> String,
    public val cancel: () -> String,
)
