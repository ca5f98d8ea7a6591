/*
 * Drives screens opened from one shared MainActivity controller: the ranking pager, which adds
 * server photos batch by batch, and the language list, which stores the choice and recreates the
 * main screen. main is built lazily once per test, so later calls restart the same activity
 * instead of building another.
 */
package com.mivazo.main

import android.content.Context
import android.content.res.Resources
import android.os.Looper
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import com.btfl.pics.R
import com.mivazo.view.RankingIndexView
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

class RankingAndLanguageTest : AppTest() {

    private val main by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }

    /** Taps [id] on the main screen and starts the activity it asks for. */
    private fun <T : android.app.Activity> openFromMain(id: Int, type: Class<T>): T {
        main.get().findViewById<View>(id).performClick()
        return Robolectric.buildActivity(type, shadowOf(main.get()).nextStartedActivity).setup().get()
    }

    private fun url(id: Int) = "${server.baseUrl()}/img/$id.png"

    @Test
    fun rankingLoadsBatchesAtTheirOffsetsUntilAShortOne() {
        val ranking = openFromMain(R.id.ivHead, RankingActivity::class.java)
        val pager = ranking.findViewById<ViewPager>(R.id.vpImage)
        val index = ranking.findViewById<RankingIndexView>(R.id.riIndex)
        fun pages() = pager.adapter?.count ?: 0
        // The first batch gives seven pages; banner item 0 opens photo 101 full size.
        waitFor { pages() == 7 }
        ranking.findViewById<Banner>(R.id.banner).getChildAt(0).performClick()
        assertEquals(url(101), shadowOf(app).nextStartedActivity.getStringExtra("photo_url"))
        // Walks every page, collecting each one shown; the last page of a batch loads the next.
        for (i in 0 until 22) {
            pager.currentItem = i
            if (i == 6) waitFor { pages() == 17 }
            // On page 14 the index shows dotCount 3 with marked 0.
            if (i == 14) assertEquals(3 to 0, index.dotCount to index.marked)
            if (i == 16) waitFor { pages() == 22 }
            shadowOf(Looper.getMainLooper()).idle()
            // Every page view the pager holds, including neighbours off screen, gets its collect
            // button clicked. Pages collected more than once still end as one row per photo, as
            // the count of 22 shows.
            for (c in 0 until pager.childCount) pager.getChildAt(c).findViewById<Button>(R.id.btnColl).performClick()
        }
        waitForToast(R.string.collection_success)
        waitFor { rows("CollectionPhoto").size == 22 }
        assertEquals((104L..125L).map { it to url(it.toInt()) }.toMap(), rows("CollectionPhoto").toSortedMap())
        // After the short batch the last page asks for nothing more: a request would now fail.
        setBaseUrl("http://127.0.0.1:9")
        pager.currentItem = 20
        pager.currentItem = 21
        waitFor { noApiCalls() }
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ShadowToast.showedToast(app.getString(R.string.load_failed)))
        assertEquals(22, pages())
        // A new ranking screen must load from the failing address, so its first load shows
        // load_failed.
        openFromMain(R.id.ivHead, RankingActivity::class.java)
        waitForToast(R.string.load_failed)
    }

    @Test
    @Config(qualifiers = "h1200dp")
    fun choosingALanguageStoresItMovesTheTickAndRecreatesTheMainScreen() {
        val prefs = app.getSharedPreferences("appData", Context.MODE_PRIVATE)
        prefs.edit().putInt("language_which", 4).commit()
        val setting = openFromMain(R.id.ivDescription, SettingActivity::class.java)
        // The main screen is stopped so that its recreation can be seen when it comes back.
        val before = main.pause().stop().get()
        val list = setting.findViewById<RecyclerView>(R.id.rclLanguage)
        shadowOf(Looper.getMainLooper()).idle()
        fun row(i: Int) = list.findViewHolderForAdapterPosition(i)!!.itemView
        fun ticks() = (0..8).filter { row(it).findViewById<View>(R.id.ivSelect).visibility == View.VISIBLE }
        // Nine language rows, with the native ad row at position 9.
        assertEquals(10, list.adapter!!.itemCount)
        assertEquals(listOf(4), ticks())
        assertNotNull(row(9).findViewById<AdLinearLayout>(R.id.adNative))

        row(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1), ticks())
        // Row 1 stores index 1 together with the code de, and the settings screen switches to de
        // at once.
        assertEquals(1 to "de", prefs.getInt("language_which", -1) to prefs.getString("language", null))
        assertEquals("de", setting.resources.configuration.locales[0].language)

        // Returning to the main screen recreates it, so the activity is a new instance that
        // carries de.
        main.restart().start().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotSame(before, main.get())
        assertEquals("de", main.get().resources.configuration.locales[0].language)

        // Default takes the system language.
        row(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(0), ticks())
        // Index 0 stores the system locale's language code rather than a fixed one.
        val system = Resources.getSystem().configuration.locales[0].language
        assertEquals(0 to system, prefs.getInt("language_which", -1) to prefs.getString("language", null))
    }
}
