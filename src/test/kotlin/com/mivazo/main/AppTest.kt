/*
 * Base class for the Robolectric tests. One ApiServer per process answers the app's API calls,
 * each test first waits for the app's start-up, and settle tears down anything that would leak
 * into the next test. waitFor moves the paused main looper on in 10 ms steps and sleeps between
 * steps, so both posted UI work and background threads make progress. Helpers read database tables
 * and ApiClient's OkHttp dispatcher directly, using reflection where the fields are private.
 */
package com.mivazo.main

import android.os.Looper
import app.refresh.AppDatabase
import app.refresh.database
import com.bumptech.glide.Glide
import okhttp3.OkHttpClient
import org.jetbrains.anko.doAsync
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.server.ApiServer
import java.util.concurrent.TimeUnit

/**
 * Runs the app from its manifest against the API stand-in, started once in this process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    companion object {
        lateinit var server: ApiServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Every subclass's @BeforeClass calls this, so the guard keeps one server and one port
            // for the whole run; the port is read back from server.port() into api.host.
            if (!::server.isInitialized) {
                server = ApiServer.start(0)
                System.setProperty("api.host", "127.0.0.1:${server.port()}")
            }
        }
    }

    val app: CustomApplication get() = CustomApplication.instance

    /** Runs the main looper on, 10 ms at a time, until [done] holds; ten seconds at most. */
    fun waitFor(done: () -> Boolean) {
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS)
            // done is checked only after an idle step, so even a condition that already holds
            // costs one 10 ms step.
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    /** The app's start-up fetch and registration have answered. */
    @Before
    fun waitForStartup() = waitFor { app.preferences.id > 0 }

    /** No request of ApiClient's is running or waiting. */
    fun noApiCalls(): Boolean {
        // Reads ApiClient's private OkHttpClient; zero running plus zero queued calls means every
        // request has answered.
        val client = ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }
        val calls = (client.get(ApiClient) as OkHttpClient).dispatcher()
        return calls.runningCallsCount() + calls.queuedCallsCount() == 0
    }

    fun waitForToast(text: Int) = waitFor { ShadowToast.showedToast(app.getString(text)) }

    /** photoId to photoUrl of every row of [table], photoId first in its columns. */
    fun rows(table: String): Map<Long, String> = app.database.use {
        val cursor = rawQuery("select * from $table", null)
        val url = cursor.getColumnIndex("photoUrl")
        val result = LinkedHashMap<Long, String>()
        // A LinkedHashMap keeps rows in the order the query returns them, which tests compare as
        // lists.
        while (cursor.moveToNext()) result[cursor.getLong(0)] = cursor.getString(url)
        cursor.close()
        result
    }

    /** Lets the background work of this test end, so that none of it reaches the next one. */
    @After
    fun settle() {
        // The wait repeats until no API call remains, since a finished background task can start a
        // request and a finished request can start more work.
        waitFor { doAsync { }.get(); noApiCalls() }
        shadowOf(Looper.getMainLooper()).idle()
        // Closing and nulling AppDatabase's private instance makes the next test open a new
        // database instead of a closed one.
        val instance = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (instance.get(null) as AppDatabase?)?.close()
        instance.set(null, null)
        Glide.tearDown()
        // The stand-in counts a user's ad notes as adShowCount; each test starts from none, with no
        // interstitial preloaded and no language change pending.
        server.adNotes.clear()
        CustomApplication.languageChanged = false
        // The singleton outlives each test, so dropping its held ad makes the next start load a
        // fresh one.
        RefreshScheduler::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
            .set(RefreshScheduler.instance, null)
    }
}

/** Points the app's API calls at [url], as ApiClient.fetchApiInfo does with the settings' url. */
fun setBaseUrl(url: String) {
    ApiClient::class.java.getDeclaredField("baseUrl").apply { isAccessible = true }.set(ApiClient, url)
}
