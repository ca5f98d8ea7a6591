/*
 * Puts an action behind one interstitial ad, shared through a lazily created singleton. start
 * loads a new ad only when settings allow ads, AdCounter permits, and no loaded ad is held; a held
 * ad that has not finished loading is replaced. Its listener counts and reports each opening, and
 * on closing runs the action that confirm left pending. confirm stores the action before calling
 * refresh so the close listener can find it; when nothing is shown, it clears the action and runs
 * it at once.
 */
package com.mivazo.main

import app.refresh.AdCounter
import com.btfl.pics.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * 插屏广告：start 预加载，refresh 展示，confirm 在广告关闭后（或无广告时立即）执行操作
 */
class RefreshScheduler {

    companion object {
        val instance by lazy { RefreshScheduler() }
    }

    private var interstitialAd: InterstitialAd? = null
    private var onClosed: (() -> Unit)? = null

    private fun canShow(): Boolean {
        return CustomApplication.instance.settings.showAd == 1 && AdCounter.canShowAd(3)
    }

    fun start() {
        if (!canShow() || interstitialAd?.isLoaded == true) {
            return
        }
        val ad = InterstitialAd(CustomApplication.instance)
        ad.adUnitId = CustomApplication.instance.getString(R.string.id_interstitial)
        ad.adListener = object : AdListener() {
            override fun onAdOpened() {
                super.onAdOpened()
                AdCounter.consumeImpression(3)
                ApiClient.postAdNote(ad.adUnitId, "interstitial", 0)
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // The field is cleared before the action runs, so a close never runs an action
                // twice, and the action may itself call confirm without losing its new one.
                val action = onClosed
                onClosed = null
                action?.invoke()
            }
        }
        ad.loadAd(AdRequest.Builder().build())
        interstitialAd = ad
    }

    /**Shows a loaded interstitial when allowed; answers whether one was shown.*/
    fun refresh(): Boolean {
        val ad = interstitialAd
        if (ad == null || !ad.isLoaded || !canShow()) {
            return false
        }
        ad.show()
        return true
    }

    fun confirm(action: () -> Unit) {
        onClosed = action
        if (!refresh()) {
            onClosed = null
            action()
        }
    }
}
