/*
 * Covers the collection screen, the skipped-photo screen and FullImageActivity: list order,
 * opening a row full size, setting a wallpaper, deleting, and downloading into the crop folder. A
 * WallpaperManager shadow stores the bitmap in the file-level paper field so tests can read its
 * width, and noWallpaper resets that field before each test. Sample drawables decode 96 pixels
 * wide and server images 64, the widths the assertions use to tell which image was applied.
 */
package com.mivazo.main

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import app.pics.entity.PhotoData
import app.refresh.CollectionHelper
import com.btfl.pics.R
import org.jetbrains.anko.doAsync
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Written only by WallpaperShadow.setBitmap; null means no wallpaper was set.
 */
private var paper: Bitmap? = null

/** Keeps the wallpaper set: Robolectric's own WallpaperManager shadow needs a class SDK 35 lacks. */
@Implements(WallpaperManager::class)
class WallpaperShadow {
    @Implementation
    protected fun setBitmap(bitmap: Bitmap) { paper = bitmap }
}

@Config(shadows = [WallpaperShadow::class])
class PhotoListsTest : AppTest() {

    @Before
    fun noWallpaper() { paper = null }

    private val p = listOf(R.drawable.p1, R.drawable.p2, R.drawable.p3).map { it.toString() }

    /**
     * Ids must be 1 to 3, each picking its sample by position: id 2 gets p[1].
     */
    private fun photo(id: Long, time: Long) = PhotoData(id, p[id.toInt() - 1]).also { it.time = time }

    /**
     * Downloads are saved under crop in external storage, named by the last part of the url, or by
     * the drawable id plus .webp.
     */
    private fun crop(name: String) = File(Environment.getExternalStorageDirectory(), "crop/$name")

    private fun grant() = shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)

    /** Taps [button] on the main screen and builds the list screen it starts. */
    private fun <T : CollectionActivity> open(button: Int, cls: Class<T>): T {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(button).performClick()
        // The tapped button must start exactly cls; its intent is reused to build that screen.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    private fun CollectionActivity.urls(size: Int): List<String> {
        // Waits for the adapter to hold size items, because the list loads asynchronously.
        waitFor { adapter.data.size == size }
        return adapter.data.map { it.photoUrl }
    }

    private fun CollectionActivity.row(i: Int): View {
        val list = findViewById<RecyclerView>(R.id.rclCollection)
        // A holder exists only after the RecyclerView has laid out that row.
        waitFor { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Row 0 shows [url]: a tap opens it full size, Set wallpaper sets it. */
    private fun CollectionActivity.openAndSetFirst(url: String) {
        row(0).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(FullImageActivity::class.java.name, started.component!!.className)
        assertEquals(url, started.getStringExtra("photo_url"))
        row(0).findViewById<View>(R.id.btnSetWallpaper).performClick()
        waitForToast(R.string.set_paper_success)
        // A width of 96 is the sample drawable's, so row 0's image became the wallpaper.
        assertEquals(96, paper?.width)
    }

    private fun full(url: String) = Robolectric.buildActivity(FullImageActivity::class.java,
        Intent(app, FullImageActivity::class.java).putExtra("photo_url", url)).setup().get()

    private fun FullImageActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun collectionListsNewestFirstAndOpensSetsOrDeletesARow() {
        // Times 1000, 3000 and 2000 give the newest-first order 2, 3, 1, which is p[1], p[2],
        // p[0].
        listOf(1L to 1000L, 2L to 3000L, 3L to 2000L).forEach { (id, t) -> CollectionHelper.addCollectionPhoto(photo(id, t)) }
        waitFor { rows("CollectionPhoto").size == 3 }
        val activity = open(R.id.ivCollection, CollectionActivity::class.java)
        // Waits for the banner bar to fill before the list is checked.
        waitFor { activity.findViewById<ViewGroup>(R.id.adBanner).childCount > 0 }
        assertEquals(listOf(p[1], p[2], p[0]), activity.urls(3))
        activity.openAndSetFirst(p[1])
        // Deleting from the collection moves the photo into GiveUpPhoto rather than only dropping
        // it.
        activity.row(0).findViewById<View>(R.id.btnDelete).performClick()
        assertEquals(listOf(p[2], p[0]), activity.urls(2))
        waitFor { rows("GiveUpPhoto") == mapOf(2L to p[1]) }
        assertEquals(setOf(1L, 3L), rows("CollectionPhoto").keys)
    }

    @Test
    fun skippedPhotosAreListedAndCanBeOpenedSetOrRemoved() {
        CollectionHelper.addGiveUpPhoto(photo(1, 1000))
        CollectionHelper.addGiveUpPhoto(photo(2, 2000))
        waitFor { rows("GiveUpPhoto").size == 2 }
        val activity = open(R.id.ivGiveUp, GiveUpActivity::class.java)
        val (first, second) = activity.urls(2)
        // The order of skipped photos is not pinned, so they are compared as a set and row 0 is
        // whichever came first.
        assertEquals(setOf(p[0], p[1]), setOf(first, second))
        activity.openAndSetFirst(first)
        activity.row(0).findViewById<View>(R.id.btnDelete).performClick()
        assertEquals(listOf(second), activity.urls(1))
        waitFor { rows("GiveUpPhoto").values.toList() == listOf(second) }
    }

    @Test
    fun fullImageSetsWallpaperAndDownloadsAUrlOrADrawable() {
        grant()
        val web = full("${server.baseUrl()}/img/101.png")
        web.click(R.id.btnSetWallpaper)
        // Server image 101 is 64 pixels wide, unlike the 96-pixel samples.
        waitFor { paper?.width == 64 }
        waitForToast(R.string.set_paper_success)
        web.click(R.id.btnDownload)
        waitFor { BitmapFactory.decodeFile(crop("101.png").path)?.width == 64 }
        // The first download of a url must not report that the file exists; the second download of
        // the same url must.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.download_been)))
        web.click(R.id.btnDownload)
        waitForToast(R.string.download_been)

        val drawable = full(p[0])
        drawable.click(R.id.btnSetWallpaper)
        waitFor { paper?.width == 96 }
        drawable.click(R.id.btnDownload)
        // A drawable is saved under its id plus .webp, at the drawable's width.
        waitFor { BitmapFactory.decodeFile(crop("${p[0]}.webp").path)?.width == 96 }
    }

    @Test
    fun aPhotoWithAnEmptyAddressOpensAndSetsNoWallpaper() {
        grant()
        // An empty url shows a dialog that closes without setting any wallpaper.
        full("").click(R.id.btnSetWallpaper)
        waitFor { !ShadowDialog.getLatestDialog().isShowing }
        assertNull(paper)
    }

    @Test
    fun withoutStoragePermissionNothingIsSetOrSaved() {
        val activity = full(p[0])
        activity.click(R.id.btnSetWallpaper)
        activity.click(R.id.btnDownload)
        // Without a grant, both buttons end in the no-permission toast.
        waitForToast(R.string.no_sdcard_permissions)
        // Waiting on an empty background task lets work started by the clicks run before the test
        // asserts that nothing was written.
        doAsync { }.get()
        assertNull(paper)
        assertFalse(crop("${p[0]}.webp").exists())
    }

    @Test
    fun aFailedDownloadShowsDownloadFailure() {
        grant()
        // The download from this address fails, shows download_failure, and leaves no file behind.
        full("http://127.0.0.1:9/img/7.png").click(R.id.btnDownload)
        waitForToast(R.string.download_failure)
        assertFalse(crop("7.png").exists())
    }
}
