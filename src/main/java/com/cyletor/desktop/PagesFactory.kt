/*
 * Gives the embedded browser a new page handler for each scheme request, and every handler shares
 * the same Planner.
 */
package com.cyletor.desktop

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefSchemeHandlerFactory
import org.cef.network.CefRequest

/** CefSchemeHandlerFactory serving [AppPages] for this host's Planner. */
class PagesFactory(private val planner: Planner) : CefSchemeHandlerFactory {
    /**
     * All four arguments are ignored, and each call builds a fresh AppPages.
     */
    override fun create(browser: CefBrowser?, frame: CefFrame?, schemeName: String?, request: CefRequest?): AppPages =
        AppPages(planner)
}
