/*
 * Sets up process-wide state at launch. It stores itself in instance, reads the saved user ID and
 * language, and initializes screen metrics, AdMob and the daily ad counts. On first run it adds
 * sample photos, and it requests the API settings. Other classes read settings, language and
 * userId through the companion, so these exist only after onCreate has run.
 */
package com.mivazo.main

import android.content.Context
import android.support.multidex.MultiDexApplication
import app.pics.entity.AppSettings
import app.pics.entity.UserPrefs
import app.refresh.AdCounter
import app.refresh.CollectionHelper
import app.refresh.LocaleHelper
import app.refresh.ScreenMetrics
import com.google.android.gms.ads.MobileAds
import java.util.Locale

class CustomApplication : MultiDexApplication() {

	override fun onCreate() {
		super.onCreate()
		instance = this
		//用户ID
		val prefs = getSharedPreferences("appData", Context.MODE_PRIVATE)
		userId = prefs.getInt("userId", 0)
		ScreenMetrics.init(this)
		//初始化AdMob
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
		//多语言
		language = prefs.getString("language", "")
		// Below API 24 the saved locale is pushed into the app resources here; newer versions
		// apply it in each activity's attachBaseContext.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
			if (language.isNotEmpty()) {
				LocaleHelper.updateLocale(Locale(language), this)
			}
		}
		// An empty saved language falls back to the device language, e.g. a first launch on a
		// device set to French gives "fr".
		if (language.isEmpty()) {
			language = Locale.getDefault().language
		}
		//广告次数
		AdCounter.initDailyCounts()
		// 首次启动时放入示例图片
		if (!getDatabasePath("MyDatabase").exists()) {
			CollectionHelper.seedSamplePhotos()
		}
		//获取接口设置并注册设备
		ApiClient.fetchApiInfo { _, _ -> }


	}

	companion object {

		lateinit var instance: CustomApplication
		lateinit var language: String //语言

		var languageChanged = false
	}

	// android-all holds a hidden Context.getUserId(), so the accessors take other JVM names
	@get:JvmName("getAppUserId") @set:JvmName("setAppUserId")
	var userId: Int = 0//用户ID
	val themeName = "three"//正在使用的主题名
	val versionName = "1.0.7"//版本
	var settings = AppSettings()//设置内容
	var preferences = UserPrefs()//偏好

}
