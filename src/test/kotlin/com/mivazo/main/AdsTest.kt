/*
 * Checks the app's ad accounting against the ApiServer: banner loading and click limits on the
 * collection screen, an interstitial shown before a photo fetch, and RefreshScheduler running its
 * action at once when ads are off. Counters are read from the appData preferences, and ad reports
 * are read from the notes the server has received for the current user.
 */
package com.mivazo.main

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.btfl.pics.R
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class AdsTest : AppTest() {

    private val prefs get() = app.getSharedPreferences("appData", Context.MODE_PRIVATE)

    /**
     * Notes are matched as raw JSON text; the comma after the id stops user 1 from also matching
     * the notes of user 12.
     */
    private fun notes(type: String) = server.adNotes.filter {
        it.contains("\"userId\":${app.userId},") && it.contains("\"adType\":\"$type\"")
    }

    @Test
    fun aLoadedBannerCountsAndIsHiddenOnceItsClicksAreUsedUp() {
        val activity = Robolectric.buildActivity(CollectionActivity::class.java).setup().get()
        val adBanner = activity.findViewById<AdLinearLayout>(R.id.adBanner)
        waitFor { adBanner.childCount == 1 }
        val adView = adBanner.findViewById<RelativeLayout>(R.id.rl_fb_banner).getChildAt(0) as AdView
        assertEquals(9, prefs.getInt("banner_count", 0))
        waitFor { notes("banner").size == 1 }

        // Clicks use up banner_click_count: after the first click it reads 1 and the banner stays
        // visible, after the second it reads 0 and the whole bar is hidden. Each click also sends
        // a note carrying value1 1.
        adView.performClick()
        assertEquals(1, prefs.getInt("banner_click_count", 0))
        assertEquals(View.VISIBLE, adBanner.visibility)
        adView.performClick()
        assertEquals(0, prefs.getInt("banner_click_count", 0))
        assertEquals(View.GONE, adBanner.visibility)
        waitFor { notes("banner").count { it.contains("\"value1\":1") } == 2 }
    }

    @Test
    fun theMainScreenShowsAPreloadedInterstitialBeforeGettingAPhoto() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        advance(1)
        activity.findViewById<View>(R.id.ivGetPhoto).performClick()
        // The fetch waits until the interstitial has closed.
        assertFalse(activity.findViewById<View>(R.id.viewBg).isClickable)
        waitFor { ShadowDialog.getLatestDialog() is PhotoDialog }
        waitFor { notes("interstitial").size == 1 }
        // One shown interstitial leaves interstitial_count at 14, against 15 in the test where
        // none shows.
        assertEquals(14, prefs.getInt("interstitial_count", 0))
        // The tap preloaded the next one, and refresh shows it.
        assertTrue(RefreshScheduler.instance.refresh())
        waitFor { prefs.getInt("interstitial_count", 0) == 13 }
    }

    @Test
    fun theGateRunsTheActionAtOnceWhenNoAdCanShow() {
        val gate = RefreshScheduler.instance
        gate.start()
        advance(1)
        app.settings.showAd = 0
        var ran = false
        // With showAd at 0, refresh answers false, so confirm runs the action before returning and
        // the counter stays at 15.
        gate.confirm { ran = true }
        assertTrue(ran)
        assertFalse(gate.refresh())
        assertEquals(15, prefs.getInt("interstitial_count", 0))
    }
}
