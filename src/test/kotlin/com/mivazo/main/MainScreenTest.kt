/*
 * Exercises MainActivity end to end: the floating photos fed from the PhotoContainer and PhotoList
 * tables, collect and skip in the photo dialog, fetching a random photo, a failed fetch, and the
 * two-step exit. Tests read state from the screen's MainMsgView children and from the database
 * through rows, and they wait on the looper wherever the work is asynchronous. The sample photos
 * are drawable ids written as strings, the form PhotoDialog shows as a resource.
 */
package com.mivazo.main

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.refresh.CollectionHelper
import app.refresh.RefreshScheduler as FeedScheduler
import com.btfl.pics.R
import com.mivazo.view.ContainerLayout
import com.mivazo.view.MainMsgView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.Permission

class MainScreenTest : AppTest() {

    /**
     * Drawable ids as strings, the numeric urls the first launch stores in PhotoContainer for the
     * bundled samples.
     */
    private val samples = listOf(R.drawable.p1, R.drawable.p2, R.drawable.p3, R.drawable.p4, R.drawable.p5)
        .map { it.toString() }

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Every child of flRandom is cast to MainMsgView, so a child of any other type would throw
     * here.
     */
    private fun MainActivity.photoViews(): List<MainMsgView> {
        val flRandom = findViewById<ContainerLayout>(R.id.flRandom)
        return (0 until flRandom.childCount).map { flRandom.getChildAt(it) as MainMsgView }
    }

    private fun photoDialog(): PhotoDialog {
        // The check also requires the dialog to be showing, because the newest dialog can exist
        // before it is on screen.
        waitFor { ShadowDialog.getLatestDialog() is PhotoDialog && ShadowDialog.getLatestDialog().isShowing }
        return ShadowDialog.getLatestDialog() as PhotoDialog
    }

    @Test
    fun firstLaunchShowsTheFiveSamplePhotos() {
        val activity = open()
        waitFor { activity.photoViews().size == 5 }
        // Views may be added in any order, so they are compared as a set, while the table keeps
        // the sample order.
        assertEquals(samples.toSet(), activity.photoViews().map { it.getPhotoData().photoUrl }.toSet())
        assertEquals(samples, rows("PhotoContainer").values.toList())
        // The backup list was empty, so photo/list refilled it.
        waitFor { rows("PhotoList").size == 10 }
    }

    @Test
    fun theFeedMovesOneBackupPhotoAtATimeIntoAFreeSlot() {
        waitFor { rows("PhotoContainer").size == 5 }
        // Emptying all five slots before the screen opens means only backup photos from the server
        // can fill them.
        for (id in 1L..5L) CollectionHelper.removeContainerPhoto(id)
        waitFor { rows("PhotoContainer").isEmpty() }
        val activity = open()
        // photo/list refills the empty backup list with its first ten photos.
        waitFor { rows("PhotoList").size + rows("PhotoContainer").size == 10 }
        // Ten seconds of looper time let the feed run; exactly one photo moves from PhotoList into
        // a slot, leaving nine of the ten behind.
        advance(10)
        waitFor { activity.photoViews().size == 1 }
        val photo = activity.photoViews()[0].getPhotoData()
        // Server photos have urls of the form baseUrl/img/<id>.png, built from their own id.
        assertEquals("${server.baseUrl()}/img/${photo.photoId}.png", photo.photoUrl)
        assertEquals(listOf(photo.photoId), rows("PhotoContainer").keys.toList())
        assertFalse(rows("PhotoList").containsKey(photo.photoId))
        assertEquals(9, rows("PhotoList").size)
    }

    @Test
    fun photosArrivingAfterACollectTakeTheFreedSlotThenAFreeOne() {
        waitFor { rows("PhotoContainer").size == 5 }
        // Removing ids 4 and 5 leaves two slots free; the collect frees slot 0 too, so the two
        // photos fed next must land in different slots.
        for (id in 4L..5L) CollectionHelper.removeContainerPhoto(id)
        waitFor { rows("PhotoContainer").size == 3 }
        val activity = open()
        waitFor { activity.photoViews().size >= 3 }
        activity.photoViews().first { it.getIndex() == 0 }.performClick()
        photoDialog().findViewById<Button>(R.id.btnCollect).performClick()
        repeat(2) {
            val count = activity.photoViews().size
            // Each start is followed by a wait for exactly one more view, so the two arrivals are
            // placed one after the other.
            FeedScheduler.instance.start()
            waitFor { activity.photoViews().size == count + 1 }
        }
        val slots = activity.photoViews().map { it.getIndex() }
        // Distinct indexes show that no photo was placed in a slot that was already taken.
        assertEquals(slots.distinct(), slots)
    }

    @Test
    fun collectAndSkipStoreTheTappedPhotoAndRemoveItsView() {
        val activity = open()
        waitFor { activity.photoViews().size == 5 }
        val (first, second) = activity.photoViews()
        first.performClick()
        // A second tap within 500 ms is ignored.
        second.performClick()
        val dialog = photoDialog()
        // Opening the dialog already removes the first photo from PhotoContainer, while the
        // ignored second tap leaves its photo there.
        waitFor { !rows("PhotoContainer").containsKey(first.getPhotoData().photoId) }
        assertTrue(rows("PhotoContainer").containsKey(second.getPhotoData().photoId))
        // The collected photo's time must be stamped at or after this moment.
        val before = System.currentTimeMillis()
        dialog.findViewById<Button>(R.id.btnCollect).performClick()
        waitForToast(R.string.collection_success)
        assertFalse(dialog.isShowing)
        assertFalse(activity.photoViews().contains(first))
        waitFor { rows("CollectionPhoto").containsKey(first.getPhotoData().photoId) }
        assertTrue(first.getPhotoData().time >= before)

        // Waiting out the 500 ms guard lets the next tap count.
        Thread.sleep(500)
        second.performClick()
        photoDialog().findViewById<Button>(R.id.btnSkip).performClick()
        // After a skip, ivMsg is visible, and the photo goes to GiveUpPhoto but not to
        // CollectionPhoto.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivMsg).visibility)
        assertFalse(activity.photoViews().contains(second))
        waitFor { rows("GiveUpPhoto").containsKey(second.getPhotoData().photoId) }
        assertFalse(rows("CollectionPhoto").containsKey(second.getPhotoData().photoId))
    }

    @Test
    fun getPhotoOpensARandomPhotoFromTheApi() {
        val activity = open()
        activity.findViewById<View>(R.id.ivGetPhoto).performClick()
        val dialog = photoDialog()
        dialog.findViewById<Button>(R.id.btnCollect).performClick()
        waitFor { rows("CollectionPhoto").isNotEmpty() }
        val id = rows("CollectionPhoto").keys.single()
        // The random photo's id lies in 101 to 125, and its stored url follows the server's img
        // pattern.
        assertTrue(id in 101L..125L)
        assertEquals("${server.baseUrl()}/img/$id.png", rows("CollectionPhoto")[id])
    }

    @Test
    fun aFailedGetPhotoShowsNotMsgAndRestoresTheScreen() {
        val activity = open()
        // The address changes only after the screen has opened, so start-up succeeds and only the
        // fetch fails.
        setBaseUrl("http://127.0.0.1:9")
        activity.findViewById<View>(R.id.ivGetPhoto).performClick()
        waitForToast(R.string.not_msg)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.flRandom).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.llFun).visibility)
        // After the failure, the photos and buttons are visible again and viewBg no longer takes
        // clicks.
        assertFalse(activity.findViewById<View>(R.id.viewBg).isClickable)
    }

    @Test
    fun backTwiceOpensTheExitDialog() {
        val activity = open()
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        assertEquals(app.getString(R.string.msg_exit), ShadowToast.getTextOfLatestToast())
        assertTrue(ShadowDialog.getLatestDialog() == null)
        // The second back press opens the adl_msg dialog; its negative button closes it and keeps
        // the activity open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals(app.getString(R.string.adl_msg), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor { !dialog.isShowing }
        assertFalse(activity.isFinishing)

        // A third press opens a new dialog, whose positive button calls System.exit(0); exitCodeOf
        // catches the call so the test JVM keeps running.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back)
        waitFor { ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing }
        val exitDialog = ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog
        assertEquals(0, exitCodeOf {
            exitDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        })
        assertTrue(activity.isFinishing)
    }

    /** Runs [block] and answers the status it passed to System.exit, which is held back. */
    @Suppress("DEPRECATION", "removal")
    private fun exitCodeOf(block: () -> Unit): Int? {
        var status: Int? = null
        // checkPermission allows everything, so only exit is intercepted; checkExit records the
        // code and throws, so the exit never completes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(code: Int) {
                status = code
                throw SecurityException("exit")
            }
        })
        try {
            // The thrown SecurityException is a RuntimeException and is swallowed here; finally
            // removes the manager whether or not block fails.
            block()
        } catch (e: RuntimeException) {
        } finally {
            System.setSecurityManager(null)
        }
        return status
    }
}
