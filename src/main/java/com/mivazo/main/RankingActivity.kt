/*
 * Shows a paged ranking of photos. The first three photos of the first load fill an auto-playing
 * banner, and every later photo becomes one page of a ViewPager, with a RankingIndexView tracking
 * the position inside groups of seven. onCreate shows a loading dialog and calls loadRankingData.
 * Its callback parses the JSON, splits the photos between bannerData and pageViews, and either
 * builds the pager or tells the pager's adapter about new pages. pageViews is the same list the
 * adapter reads, so pages are only ever appended to it. Reaching the last page asks for the next
 * batch until a short batch sets allLoaded.
 */
package com.mivazo.main

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import app.refresh.CollectionHelper
import app.refresh.LocaleHelper
import app.refresh.WallpaperHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.btfl.pics.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivazo.view.GlideImageLoader
import app.pics.entity.PhotoData
import app.pics.entity.ResponseData
import com.mivazo.view.RankingIndexView
import com.youth.banner.Banner
import java.util.Locale

class RankingActivity : AppCompatActivity() {

    private var loadingDialog: LoadingDialog? = null
    /**
     * Running total of photos received, banner photos included. It is passed to
     * ApiClient.loadPageList on every request, so after a first batch of 10 the next request
     * passes 10.
     */
    private var loadedCount: Int = 0
    /**
     * Set once a later batch holds fewer than ten photos; after that, reaching the last page no
     * longer requests more.
     */
    private var allLoaded = false
    private val bannerData = mutableListOf<PhotoData>()
    private val photoList = mutableListOf<PhotoData>()
    /**
     * One inflated view per pager photo, in load order. The same list instance is handed to
     * RankingViewPagerAdapter, so it must only grow, and the adapter must be notified after each
     * change.
     */
    private val pageViews = mutableListOf<View>()
    private lateinit var mAdapter: RankingViewPagerAdapter
    private val ivBack by lazy { findViewById<ImageView>(R.id.ivBack) }
    private val banner by lazy { findViewById<Banner>(R.id.banner) }
    private val vpImage by lazy { findViewById<ViewPager>(R.id.vpImage) }
    private val riIndex by lazy { findViewById<RankingIndexView>(R.id.riIndex) }

    /**
     * On Android N and above, the base context is wrapped with the locale stored in
     * CustomApplication.language, so resources load in the chosen language. Older versions keep
     * the context as given. On N and above, a null context throws through the non-null assertion.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(LocaleHelper.createLocaleContext(newBase!!, Locale(CustomApplication.language)))
        } else {
            super.attachBaseContext(newBase)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)

        ivBack.setOnClickListener { finish() }

        val loading = getString(R.string.loading)

        // The dialog is kept in a field so that loadRankingData's callback and showLoadError can
        // dismiss it.
        loadingDialog = LoadingDialog(this)
                .apply {
                    show()
                    showMessage(loading)
                }

        loadRankingData()

        banner.setImageLoader(GlideImageLoader())
        // Banner positions index bannerData, which holds at most three photos, all from the first
        // load.
        banner.setOnBannerListener { position ->
            val data = bannerData[position]
            FullImageActivity.start(data.photoUrl)
        }
    }

    private fun setupViewPager() {
        mAdapter = RankingViewPagerAdapter(pageViews)
        vpImage.adapter = mAdapter

        vpImage.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The index bar shows the pages in groups of seven
                val index = position % 7
                // Only at a group's edge can the page cross into another group, so the count is
                // refreshed there. With 17 pages, lastCount is 3. Position 14 gives 17 - 14 = 3,
                // which is not more than 3, so the bar shows 3 dots. Positions 7 and 13 leave more
                // than 3 pages, so the bar shows 7.
                if (index == 0 || index == 6) {
                    val lastCount = pageViews.size % 7
                    if (pageViews.size - position > lastCount) {
                        riIndex.setIndexCount(7)
                    } else {
                        riIndex.setIndexCount(lastCount)
                    }
                }
                riIndex.setIndex(index)
                // Landing on the last page triggers the next batch unless a short batch has
                // already marked everything loaded.
                if (position == pageViews.size - 1) {
                    if (!allLoaded) {
                        loadRankingData()
                    }
                }
            }

        })
    }

    private fun showLoadError() {
        val loadFailed = getString(R.string.load_failed)
        Toast.makeText(this@RankingActivity, loadFailed,
                Toast.LENGTH_SHORT).show()
        loadingDialog?.dismiss()
    }

    private fun loadRankingData() {
        // Every callback first dismisses the dialog. A failed request, a null data field or any
        // parse exception ends in showLoadError, while an empty list changes nothing.
        ApiClient.loadPageList(loadedCount, { json, success ->
            loadingDialog?.dismiss()
            if (success) {
                try {
                    // The TypeToken keeps the nested generic type, which Gson needs to build a
                    // List of PhotoData rather than untyped maps.
                    val type = object : TypeToken<ResponseData<List<PhotoData>>>() {}.type
                    val data = Gson().fromJson<ResponseData<List<PhotoData>>>(json, type).data
                    if (data != null) {
                        if (data.isNotEmpty()) {
                            loadedCount += data.size
                            // The first three photos of the first load fill the banner, the rest go to the pager
                            if (bannerData.size <= 0) {
                                // Example: a first batch of 10 puts photos 0 to 2 in the banner
                                // and photos 3 to 9, seven pages, in the pager.
                                bannerData.addAll(data.subList(0,
                                        if (data.size > 3) 3 else data.size))
                                banner.setImages(bannerData)
                                banner.start()

                                // The pager and its page listener are only set up when the first
                                // batch has more than three photos.
                                if (data.size > 3) {
                                    addPhotoViews(data.subList(3, data.size))
                                    riIndex.setIndexCount(pageViews.size)
                                    riIndex.setIndex(0)
                                    setupViewPager()
                                }
                            } else {
                                // A batch after the first counts as the end of the list when it
                                // holds fewer than ten photos.
                                if (data.size < 10) {
                                    allLoaded = true
                                }
                                addPhotoViews(data)
                                mAdapter.notifyDataSetChanged()
                            }
                        }
                    } else {
                        showLoadError()
                    }
                } catch (e: Exception) {
                    showLoadError()
                }
            } else {
                showLoadError()
            }
        })
    }

    private fun addPhotoViews(list: List<PhotoData>) {
        photoList.addAll(list)
        for (ph in list) {
            // Each photo gets its own inflated page whose buttons capture that photo, so a click
            // always acts on the photo shown on that page.
            val itemView = View.inflate(this, R.layout.item_ranking_photo, null)
            val ivPhoto = itemView.findViewById<ImageView>(R.id.ivPhoto)
            val btnColl = itemView.findViewById<Button>(R.id.btnColl)
            val btnSet = itemView.findViewById<Button>(R.id.btnSetWallpaper)
            btnColl.setOnClickListener {
                CollectionHelper.addCollectionPhoto(ph)
                val collectionSuccess = getString(R.string.collection_success)
                Toast.makeText(this@RankingActivity, collectionSuccess,
                        Toast.LENGTH_SHORT).show()
            }
            btnSet.setOnClickListener {
                val loading = getString(R.string.loading)
                val progressDialog = LoadingDialog(this@RankingActivity)
                        .apply {
                            show()
                            showMessage(loading)
                        }
                // A fresh dialog covers each wallpaper request, and the completion callback
                // dismisses it.
                WallpaperHelper.setWallpaperFromUrl(ph.photoUrl, {
                    progressDialog.dismiss()
                })
            }
            ivPhoto.setOnClickListener {
                FullImageActivity.start(ph.photoUrl)
            }
            // Each page loads a center-cropped 200 by 200 image, cached on disk with every
            // strategy, showing a tenth-size thumbnail and the bg_main placeholder while it loads.
            Glide.with(this)
                    .load(ph.photoUrl)
                    .apply(RequestOptions().centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .override(200, 200)
                            .placeholder(R.mipmap.bg_main)
                            .dontAnimate()
                    )
                    .thumbnail(0.1f)
                    .into(ivPhoto)
            pageViews.add(itemView)
        }
    }
}
