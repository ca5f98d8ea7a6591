/*
 * Wraps one shared OkHttp client for the app's backend calls, reporting each answer through a
 * callback that takes a string and a success flag. fetchApiInfo has to run first. Its
 * JsonResponseCallback parses the returned settings, stores them on CustomApplication, sets
 * baseUrl, then registers the device through saveUserData and keeps the returned user identity.
 * Every POST goes through postRequest, which joins baseUrl, "/api/v1/" and a path, and fails at
 * once while baseUrl is still empty. Most results reach callers on the UI thread; downloadBytes
 * calls back on OkHttp's own thread.
 */
package com.mivazo.main

import android.content.Context
import android.provider.Settings
import app.pics.entity.AdNoteRequest
import app.pics.entity.AppSettings
import app.pics.entity.ResponseData
import app.pics.entity.UserPrefs
import app.refresh.LogUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import java.io.IOException
import java.util.concurrent.TimeUnit

object ApiClient {

    /**
     * Shared by every request. Logging is at level NONE, so no request or response data reaches
     * the log, and failed connections are retried before onFailure fires.
     */
    private val client = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor()
                    .apply {
                        level = HttpLoggingInterceptor.Level.NONE
                    })
            .retryOnConnectionFailure(true)
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS).build()

    /**
     * Always requests the first page: offset 0, limit 10.
     */
    fun loadPhotoList(httpCall: (json: String, success: Boolean) -> Unit) {

        val body = FormBody.Builder()
                .add("offset", 0.toString())
                .add("limit", 10.toString())
                .build()

        postRequest(body, "photo/list", httpCall)
    }

    fun saveUserData(httpCall: (json: String, success: Boolean) -> Unit) {
        // Declared var because it may be replaced below; the fallback chain ends at the current
        // millis as a string, so the posted deviceNum is never empty.
        var deviceNum = DeviceInfo.getDeviceNum(CustomApplication.instance)
        val deviceModel = DeviceInfo.getDeviceModel()
        val sdkVersion = DeviceInfo.getSdkVersion()

        // Falls back to the Android id, then to the current time, when no device number is known
        if (deviceNum.isNullOrEmpty()) {
            deviceNum = Settings.System.getString(CustomApplication.instance.contentResolver, Settings.Secure.ANDROID_ID)
            if (deviceNum.isNullOrEmpty()) {
                deviceNum = System.currentTimeMillis().toString()
            }
        }

        // The version fields are constants in the body, independent of the versionName that
        // fetchApiInfo sends.
        val body = FormBody.Builder().add("deviceNum", deviceNum)
                .add("deviceModel", deviceModel)
                .add("sdkVersion", sdkVersion)
                .add("version", 2.toString())
                .add("versionName", "1.0.2").build()

        postRequest(body, "user/saveData", httpCall)
    }

    private fun postRequest(body: RequestBody, path: String, httpCall: (json: String, success: Boolean) -> Unit) {
        // baseUrl is set only by a parsed fetchApiInfo response. Before that, every POST reports
        // ("", false) on the UI thread without touching the network.
        if (baseUrl.isEmpty()) {
            CustomApplication.instance.runOnUiThread {
                httpCall("", false)
            }
            return
        }
        try {
            val request = Request.Builder()
                    .url("$baseUrl/api/v1/$path")
                    .addHeader("userId", CustomApplication.instance.userId.toString())
                    .addHeader("channelNum", "phone")
                    .post(body)
                    .build()

            // StringResponseCallback reports success for any response that arrives, whatever its
            // HTTP status.
            client.newCall(request).enqueue(StringResponseCallback(httpCall))
        } catch (e: Exception) {
            CustomApplication.instance.runOnUiThread {
                httpCall("", false)
            }
        }
    }


    /**
     * Starts the startup chain; the callback receives the settings JSON only after the device has
     * also been registered.
     */
    fun fetchApiInfo(httpCall: (json: String, success: Boolean) -> Unit) {
        try {
            // The host comes from the system property api.host, with a default; appid and version
            // come from the application's themeName and versionName.
            val request = Request.Builder()
                    .url("http://${System.getProperty("api.host", "api-host.example")}/index.php/Home/Index/getApi?appid=${CustomApplication.instance.themeName}&version=${CustomApplication.instance.versionName}")
                    .get()
                    .build()

            client.newCall(request).enqueue(JsonResponseCallback(httpCall))
        } catch (e: Exception) {
            CustomApplication.instance.runOnUiThread {
                httpCall("", false)
            }
        }
    }

    // Stores the API settings and base URL, registers the device, then hands the settings answer to the caller
    private class JsonResponseCallback(private val httpCall: (json: String, success: Boolean) -> Unit) : Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            LogUtil.log("onFailure ----> ", "$call + ${e?.message}")
            CustomApplication.instance.runOnUiThread {
                httpCall("", false)
            }
        }

        override fun onResponse(call: Call?, response: Response?) {
            // A missing response, a missing body and an empty body are all reported as failure.
            val json = response?.body()?.string() ?: ""
            if (json.isNotEmpty()) {
                LogUtil.log("json ----> ", json)
                try {
                    // A parse error is only logged. baseUrl then keeps its earlier value, and
                    // saveUserData still runs, failing at once if baseUrl is empty.
                    val settings = Gson().fromJson(json, AppSettings::class.java)
                    CustomApplication.instance.settings = settings
                    // A null settings url leaves baseUrl empty, so every later postRequest fails.
                    baseUrl = settings.url ?: ""
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Chained here so that registration starts only after baseUrl is set; the outer
                // httpCall waits for its answer.
                saveUserData { str, success ->
                    if (success) {
                        try {
                            // ApiResponseType keeps the generic argument so Gson can build
                            // ResponseData<UserPrefs>. data may still be null.
                            val prefs = Gson().fromJson<ResponseData<UserPrefs>>(str, ApiResponseType().type).data
                            // Id, name and picture are saved only on first registration, while no
                            // positive userId is held. Later calls keep the stored identity but
                            // still refresh preferences below.
                            if (CustomApplication.instance.userId <= 0 && prefs != null) {
                                CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE).edit()
                                        .putInt("userId", prefs.id).apply()
                                CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE).edit()
                                        .putString("name", prefs.name).apply()
                                CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE).edit()
                                        .putString("headPicture", prefs.headPicture).apply()
                                CustomApplication.instance.userId = prefs.id
                            }

                            if (prefs != null) {
                                CustomApplication.instance.preferences = prefs
                            }
                            CustomApplication.instance.runOnUiThread {
                                // The caller receives the settings JSON from fetchApiInfo, not the
                                // saveUserData answer.
                                httpCall(json, true)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            httpCall("", false)
                        }
                    } else {
                        httpCall("", false)
                    }
                }
            } else {
                CustomApplication.instance.runOnUiThread {
                    httpCall(json, false)
                }
            }
        }

    }

    /**
     * Captures the full generic type at runtime, which a plain class literal would lose to
     * erasure.
     */
    private class ApiResponseType : TypeToken<ResponseData<UserPrefs>>()

    /**
     * Written by JsonResponseCallback on an OkHttp thread and read by postRequest on whatever
     * thread calls it.
     */
    private var baseUrl: String = ""

    fun loadPhoto(httpCall: (json: String, success: Boolean) -> Unit) {
        // Empty form body, so the request carries only the userId and channelNum headers.
        val body = FormBody.Builder().build()
        postRequest(body, "photo/get", httpCall)
    }

    /**
     * offset is passed through as given and limit is fixed at 10, so a caller stepping through
     * pages moves offset by 10.
     */
    fun loadPageList(offset: Int, httpCall: (json: String, success: Boolean) -> Unit) {

        val body = FormBody.Builder()
                .add("offset", offset.toString())
                .add("limit", 10.toString())
                .build()

        postRequest(body, "page/list", httpCall)
    }

    /**
     * Sends the note as JSON rather than a form. The default callback ignores the result, so
     * callers can fire and forget; the userId in the body is the one held at call time.
     */
    fun postAdNote(adId: String, adType: String, value1: Int? = null, value2: Int? = null, note: String? = null, httpCall: (json: String, success: Boolean) -> Unit = { _, _ -> }) {
        val adNote = AdNoteRequest(CustomApplication.instance.userId, adId, adType, value1, value2, note)
        try {
            val json = Gson().toJson(adNote)
            // Uses OkHttp 3's create(MediaType, String) with a UTF-8 JSON media type.
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)
            postRequest(body, "notes/ad", httpCall)
        } catch (e: Exception) {
        }
    }

    /**
     * Passes the raw body through without parsing. Only transport failures give false, so callers
     * must check the JSON content themselves.
     */
    class StringResponseCallback(private val httpCall: (json: String, success: Boolean) -> Unit) : Callback {
        override fun onFailure(call: Call?, e: IOException?) {
            LogUtil.log("onFailure ----> ", "$call + ${e?.message}")
            CustomApplication.instance.runOnUiThread {
                httpCall("", false)
            }
        }

        override fun onResponse(call: Call?, response: Response?) {
            // string() reads and closes the body. A missing body becomes "" but still counts as
            // success.
            val json = response?.body()?.string() ?: ""
            LogUtil.log("json ----> ", json)
            CustomApplication.instance.runOnUiThread {
                httpCall(json, true)
            }
        }
    }

    /**
     * Both outcomes arrive on OkHttp's callback thread, not the UI thread, and a failed transfer
     * gives an empty array. doAsync only moves the enqueue call off the caller's thread.
     */
    fun downloadBytes(url: String, httpCall: (bytes: ByteArray, success: Boolean) -> Unit) {
        doAsync {
            val request = Request.Builder().url(url).build()
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call?, e: IOException?) {
                    LogUtil.log("onFailure ----> ", "$call + ${e?.message}")
                    httpCall(ByteArray(0), false)
                }

                override fun onResponse(call: Call?, response: Response?) {
                    // Non-2xx responses still count as success, with whatever bytes the body
                    // holds.
                    val bytes = response?.body()?.bytes() ?: ByteArray(0)
                    LogUtil.log("json ----> ", bytes)
                    httpCall(bytes, true)
                }
            })
        }
    }
}
