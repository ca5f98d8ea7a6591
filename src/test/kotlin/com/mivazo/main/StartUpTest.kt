package com.mivazo.main

import android.content.Context
import app.refresh.ScreenMetrics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Locale

class StartUpTest : AppTest() {

    @Test
    fun startUpRegistersTheDeviceAndFetchesSettings() {
        val prefs = app.getSharedPreferences("appData", Context.MODE_PRIVATE)
        assertEquals(1, app.settings.showAd)
        assertEquals(server.baseUrl(), app.settings.url)
        assertEquals(app.preferences.id, prefs.getInt("userId", 0))
        assertEquals(app.preferences.id, app.userId)
        assertEquals("user${app.preferences.id}", prefs.getString("name", null))
        assertTrue(prefs.getLong("to_day_time", 0) > 0)
        assertEquals(10, prefs.getInt("banner_count", 0))
        assertTrue(ScreenMetrics.screenWidth > 0)
        assertEquals(Locale.getDefault().language, CustomApplication.language)
    }
}
