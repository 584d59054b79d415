package com.cyletor.desktop

import java.lang.reflect.Proxy
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefQueryCallback
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The page's queries as JCEF hands them to Bridge; proxies stand in for the browser, frame and callback. */
class BridgeTest {
    private val bridge = Bridge(PlannerGroupTest.App().p)

    private fun <T> standIn(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            answer(method.name, args ?: arrayOf())
        })

    /** Asks from a frame showing [url]; the reply is "ok: <text>" or "<code>: <text>". */
    private fun ask(url: String, request: String): String {
        val reply = CompletableFuture<String>()
        val frame = standIn(CefFrame::class.java) { name, _ -> if (name == "getURL") url else null }
        val callback = standIn(CefQueryCallback::class.java) { name, args ->
            reply.complete(if (name == "success") "ok: ${args[0]}" else "${args[0]}: ${args[1]}")
        }
        assertTrue(bridge.onQuery(standIn(CefBrowser::class.java) { _, _ -> null }, frame, 1, request, false, callback))
        return reply.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun answersOnlyWellFormedQueriesFromTheAppsOwnPages() {
        val parse = """{"cmd":"parseCoords","text":"46.5, 7.9"}"""
        // A host that merely starts with the app's origin is someone else's.
        assertEquals("403: not allowed", ask("$ORIGIN.evil.example/", parse))
        assertEquals("400: bad request", ask("$ORIGIN/index.html", "{cmd"))
        assertEquals("ok: [46.5,7.9]", ask("$ORIGIN/index.html", parse))
    }
}
