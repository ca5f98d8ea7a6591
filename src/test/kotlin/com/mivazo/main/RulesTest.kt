/*
 * Checks AdCounter's daily ad quotas, CollectionHelper's photo tables and ApiClient's registration
 * and failure rules, reading results straight from the appData preferences and database rows after
 * waiting out queued background work.
 */
package com.mivazo.main

import android.content.Context
import app.pics.entity.PhotoData
import app.refresh.AdCounter
import app.refresh.CollectionHelper
import app.refresh.database
import org.jetbrains.anko.doAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AppTest() {

    private val prefs get() = app.getSharedPreferences("appData", Context.MODE_PRIVATE)

    @Test
    fun adQuotasAreFilledOnceADayAndNeverGoBelowZero() {
        // One impression off the full quota of 10 leaves 9; a same-day initDailyCounts must not
        // refill it.
        AdCounter.consumeImpression(1)
        AdCounter.initDailyCounts()
        assertEquals(9, prefs.getInt("banner_count", 0))
        // Backdating to_day_time by a day (86,400,000 ms) makes the next initDailyCounts refill to
        // 10.
        prefs.edit().putLong("to_day_time", System.currentTimeMillis() - 24 * 3600 * 1000L).apply()
        AdCounter.initDailyCounts()
        assertEquals(10, prefs.getInt("banner_count", 0))

        AdCounter.consumeClick(2)
        AdCounter.consumeClick(2)
        // The -1 default makes a missing key fail rather than read as 0.
        assertEquals(0, prefs.getInt("native_click_count", -1))
        assertFalse(AdCounter.canShowAd(2))
    }

    @Test
    fun noAdShowsAtThreeServerShowsOrBeforeTheQuotasAreFilled() {
        assertTrue(AdCounter.canShowAd(1))
        app.preferences.adShowCount = 3
        assertFalse(AdCounter.canShowAd(1))
        assertFalse(AdCounter.canShowAd(3))
        // Reset first, so this false can only come from the cleared quotas.
        app.preferences.adShowCount = 0
        prefs.edit().clear().apply()
        assertFalse(AdCounter.canShowAd(1))
    }

    @Test
    fun aPhotoCollectedTwiceIsStoredOnce() {
        // Same id twice: the expected map keeps "first", so a repeat add is dropped.
        CollectionHelper.addCollectionPhoto(PhotoData(7, "first"))
        CollectionHelper.addCollectionPhoto(PhotoData(7, "second"))
        waitFor { rows("CollectionPhoto").isNotEmpty() }
        advance(1)
        assertEquals(mapOf(7L to "first"), rows("CollectionPhoto"))
    }

    @Test
    fun theBackupListTakesValidJsonAndHandsEachPhotoOutOnce() {
        // Truncated JSON that must add nothing and not block the valid import below.
        CollectionHelper.importFromJson("{\"data\": [{\"photoId\": 8, \"photoUrl\": \"a\"")
        CollectionHelper.importFromJson("{\"data\": [{\"photoId\": 8, \"photoUrl\": \"a\"}, {\"photoId\": 9, \"photoUrl\": \"b\"}]}")
        waitFor { rows("PhotoList").size == 2 }
        val handedOut = mutableListOf<Long?>()
        // Each call hands out and deletes the first row: 8, then 9, then nothing from the empty
        // table, giving [8, 9].
        CollectionHelper.loadFirstPhotoListItem { handedOut.add(it.photoId) }
        waitFor { rows("PhotoList").keys == setOf(9L) }
        CollectionHelper.loadFirstPhotoListItem { handedOut.add(it.photoId) }
        waitFor { rows("PhotoList").isEmpty() }
        CollectionHelper.loadFirstPhotoListItem { handedOut.add(it.photoId) }
        advance(1)
        assertEquals(listOf(8L, 9L), handedOut)
    }

    @Test
    fun requestsWithoutABaseUrlFailAtOnce() {
        setBaseUrl("")
        var answer: Pair<String, Boolean>? = null
        ApiClient.loadPhoto { json, success -> answer = json to success }
        waitFor { answer != null }
        assertEquals("" to false, answer)
    }

    @Test
    fun registrationKeepsAStoredUserId() {
        // Registration must keep this stored id; the last check shows its fresh preferences.id
        // differs.
        prefs.edit().putInt("userId", 999).apply()
        app.userId = 999
        var done = false
        ApiClient.fetchApiInfo { _, _ -> done = true }
        waitFor { done }
        assertEquals(999, prefs.getInt("userId", 0))
        assertEquals(999, app.userId)
        assertNotEquals(999, app.preferences.id)
    }

    @Test
    fun anUpgradedDatabaseStillHoldsEveryTable() {
        // doAsync runs blocks in order on one thread, so waiting on an empty block waits out all
        // queued before it.
        doAsync { }.get()
        app.database.use { app.database.onUpgrade(this, 1, 2) }
        CollectionHelper.addGiveUpPhoto(PhotoData(7, "a"))
        CollectionHelper.addCollectionPhoto(PhotoData(8, "b"))
        doAsync { }.get()
        assertEquals(mapOf(7L to "a"), rows("GiveUpPhoto"))
        assertEquals(mapOf(8L to "b"), rows("CollectionPhoto"))
        assertEquals(emptyMap<Long, String>(), rows("PhotoList") + rows("PhotoContainer"))
    }
}
