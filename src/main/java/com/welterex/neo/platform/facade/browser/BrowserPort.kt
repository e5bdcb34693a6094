package com.welterex.neo.platform.facade.browser

/**
 * Port for opening URLs in a browser.
 */
public interface BrowserPort {
    /**
     * Open [url], prompting the user for confirmation.
     *
     * @param url the URL to open
     * @param confirmation texts shown in the confirmation dialog
     */
    public fun open(url: String, confirmation: LinkConfirmation)

    /** Open [url] without a confirmation dialog. */
    public fun openWithoutConfirmation(url: String)

    /**
     * Open [url] in the system browser.
     */
    public fun openInSystemBrowser(url: String)
}
