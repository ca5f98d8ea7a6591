/*
 * Checks the state start-up leaves once the app runs against the test server, then points
 * ApiClient at a second local server to check that failed calls still answer their callback.
 */
package com.mivazo.main

import android.content.Context
import app.refresh.ScreenMetrics
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.util.Locale

class StartUpTest : AppTest() {

    @Test
    fun startUpRegistersTheDeviceAndFetchesSettings() {
        val prefs = app.getSharedPreferences("appData", Context.MODE_PRIVATE)
        assertEquals(1, app.settings.showAd)
        assertEquals(server.baseUrl(), app.settings.url)
        // One registered id must match in preferences, on the app object and in the stored name
        // user<id>.
        assertEquals(app.preferences.id, prefs.getInt("userId", 0))
        assertEquals(app.preferences.id, app.userId)
        assertEquals("user${app.preferences.id}", prefs.getString("name", null))
        assertTrue(prefs.getLong("to_day_time", 0) > 0)
        assertEquals(10, prefs.getInt("banner_count", 0))
        assertTrue(ScreenMetrics.screenWidth > 0)
        assertEquals(Locale.getDefault().language, CustomApplication.language)
    }

    @Test
    fun aFailedSettingsFetchOrRegistrationAnswersFalseOnTheMainThread() {
        // Settings that point back at this server, and a user-data answer that is no JSON
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        other.createContext("/") { ex ->
            val body = if (ex.requestURI.path.endsWith("getApi")) "{\"url\": \"http://127.0.0.1:${other.address.port}\"}" else "<html>"
            // Length 0 makes HttpServer send the body chunked, so none is declared up front.
            ex.sendResponseHeaders(200, 0)
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        other.start()
        try {
            // Both hosts must end in false; the second serves good settings, so its failure comes
            // from the non-JSON answer.
            for (host in listOf("127.0.0.1:9", "127.0.0.1:${other.address.port}")) {
                System.setProperty("api.host", host)
                var answer: Pair<Thread, Boolean>? = null
                ApiClient.fetchApiInfo { _, success -> answer = Thread.currentThread() to success }
                waitFor { answer != null }
                assertEquals(Thread.currentThread() to false, answer)
            }
        } finally {
            // Restores the shared server for later tests, even when an assertion failed.
            System.setProperty("api.host", "127.0.0.1:${server.port()}")
            other.stop(0)
        }
    }
}
