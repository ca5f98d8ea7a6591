/*
 * Shows an AdMob banner in a screen area or a list row. loadAd creates an AdView only when the
 * settings enable ads and banners and AdCounter allows slot 1. This layout stays empty until
 * onAdLoaded wraps the banner in an inflated container and makes both visible. Each load, failure
 * and open is reported through ApiClient.
 */
package com.mivazo.main

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import app.refresh.AdCounter
import app.refresh.LogUtil
import app.refresh.ScreenMetrics
import com.btfl.pics.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class AdLinearLayout : LinearLayout {


	private var marginsEnabled: Boolean = false

	constructor(context: Context?) : super(context)

	constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

	fun loadAd(adId: String, adSize: AdSize = AdSize.BANNER, marginsEnabled: Boolean = false) {
		if (CustomApplication.instance.settings.showAd == 1 && CustomApplication.instance.settings.adBanner == 1
				&& AdCounter.canShowAd(1)) {
			val adView = AdView(context)
			adView.adUnitId = adId
			adView.adSize = adSize
			// Kept in a field because addBannerView reads it later, inside the load callback.
			this.marginsEnabled = marginsEnabled
			loadBanner(adView)
		}
	}

	private fun loadBanner(adView: AdView) {
		adView.adListener = AdLoadListener(adView)

		val adRequest = AdRequest.Builder().build()
		adView.loadAd(adRequest)
	}

	fun applyMargins() {
		// The cast throws unless this view's layout params belong to RecyclerView, so call it only
		// while the view sits in a RecyclerView.
		val layoutParams = layoutParams as RecyclerView.LayoutParams
		layoutParams.topMargin = ScreenMetrics.dpToPx(10f)
		layoutParams.bottomMargin = ScreenMetrics.dpToPx(10f)
	}

	private fun addBannerView(adView: AdView) {
		val adBanner = View.inflate(context, R.layout.layout_banner, null)
		val fl = adBanner.findViewById<RelativeLayout>(R.id.rl_fb_banner)
		// A view can have only one parent, so the AdView is detached before it goes into the new
		// container.
		val parent = adView.parent as ViewGroup?
		if (parent != null) {
			parent.removeView(adView)
		}
		fl.addView(adView)
		// Replaces whatever an earlier load added, so only one banner is shown.
		removeAllViews()
		addView(adBanner)
		adBanner.visibility = View.VISIBLE
		visibility = View.VISIBLE
		if (marginsEnabled) {
			applyMargins()
		}
	}

	inner class AdLoadListener(private val adView: AdView) : AdListener() {
		override fun onAdFailedToLoad(errorCode: Int) {
			super.onAdFailedToLoad(errorCode)
			LogUtil.warn(tag, "广告请求成功，但由于缺少广告资源而没有返回广告 ---->$errorCode")
			ApiClient.postAdNote(adView.adUnitId, "banner", value2 = errorCode)
		}

		override fun onAdLoaded() {
			super.onAdLoaded()
			addBannerView(adView)
			AdCounter.consumeImpression(1)
			ApiClient.postAdNote(adView.adUnitId, "banner", 0)
		}

		override fun onAdOpened() {
			super.onAdOpened()
			// The click is counted before the check, so canShowAd already includes it; once the
			// quota is used up the banner is destroyed and this layout hidden.
			AdCounter.consumeClick(1)
			if (!AdCounter.canShowAd(1)) {
				adView.destroy()
				visibility = View.GONE
			}
			ApiClient.postAdNote(adView.adUnitId, "banner", 1)
		}
	}

	private val tag = AdLinearLayout::class.java.simpleName
}
