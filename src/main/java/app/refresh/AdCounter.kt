/*
 * Keeps daily ad allowances for three ad types (1 banner, 2 native, 3 interstitial) in the
 * "appData" shared preferences, each with an impression counter and a click counter.
 * initDailyCounts refills all six counters when the stored reset time is on a different calendar
 * day. consumeImpression and consumeClick each lower one counter by one and never write a value
 * below zero. canShowAd returns true only when the application's adShowCount is under 3 and both
 * counters for the type are above zero, so on a new day initDailyCounts must run first to restore
 * them.
 */
package app.refresh

import android.content.Context
import com.mivazo.main.CustomApplication
import java.util.Calendar
import java.util.Date

object AdCounter {
    /**Resets the daily ad quotas once per calendar day.*/
    fun initDailyCounts() {
        val sharedPreferences =
            CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE)
        // A missing key reads as 0, which isSameDay treats as not today, so the first run always
        // fills the quotas.
        val lastResetTime = sharedPreferences.getLong("to_day_time", 0L)
        if (!isSameDay(lastResetTime)) {
            val editor =
                CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE)
                    .edit()
            editor.putInt("banner_count", 10)
            editor.putInt("banner_click_count", 2)
            editor.putInt("native_count", 5)
            editor.putInt("native_click_count", 1)
            editor.putInt("interstitial_count", 15)
            editor.putInt("interstitial_click_count", 7)
            // The new timestamp goes into the same editor as the counters, so apply writes all
            // seven values together.
            editor.putLong("to_day_time", System.currentTimeMillis()).apply()
        }
    }

    /**消耗广告点击次数
     * [type] 广告类型：1 横幅，2 原生，3 插屏*/
    fun consumeClick(type: Int) {
        when (type) {
            1 ->
                decrementCount("banner_click_count")
            2 ->
                decrementCount("native_click_count")
            3 ->
                decrementCount("interstitial_click_count")
        }
    }

    /**消耗广告展示次数*/
    fun consumeImpression(type: Int) {
        when (type) {
            1 ->
                decrementCount("banner_count")
            2 ->
                decrementCount("native_count")
            3 ->
                decrementCount("interstitial_count")
        }
    }

    private fun decrementCount(key: String) {
        val sharedPreferences =
            CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE)
        // A missing key reads as 2, giving 1; a stored 0 gives -1 and is not written, so the
        // counter stays at 0.
        val remaining = sharedPreferences.getInt(key, 2) - 1
        if (remaining >= 0) {
            val editor =
                CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE)
                    .edit()
            editor.putInt(key, remaining).apply()
        }
    }

    fun canShowAd(type: Int): Boolean {
        val showCount = CustomApplication.instance.preferences.adShowCount

        // Three or more shows block every type, whatever its own counters hold.
        if(showCount>=3)
        {
            return false
        }
        return when (type) {
            1 -> hasCountAndClicks("banner_count", "banner_click_count")
            2 -> hasCountAndClicks("native_count", "native_click_count")
            3 -> hasCountAndClicks(
                "interstitial_count",
                "interstitial_click_count"
            )
            else -> false
        }
    }

    private fun hasCountAndClicks(countKey: String, clickKey: String): Boolean {
        val sharedPref =
            CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE)
        // Missing keys read as 0, so this is false until initDailyCounts has stored the quotas.
        return sharedPref.getInt(countKey, 0) > 0 && sharedPref.getInt(clickKey, 0) > 0
    }

    private fun isSameDay(timeStamp: Long): Boolean {
        if (timeStamp == 0L) return false
        val today = Calendar.getInstance()
        today.time = Date(System.currentTimeMillis())
        val resetDay = Calendar.getInstance()
        resetDay.time = Date(timeStamp)
        // Year and day of year come from the default time zone; for example, Dec 31 and Jan 1
        // differ in year, so the result is false.
        return if (resetDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            resetDay.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) == 0
        } else {
            false
        }
    }
}
