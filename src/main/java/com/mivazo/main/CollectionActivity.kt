/*
 * Lists the user's saved photos newest first, with a banner ad. Tapping a row opens the photo full
 * screen. The row buttons either set it as wallpaper behind a loading dialog or delete it; a
 * deleted photo gets a fresh time and moves to the given-up store. loadCollection and removePhoto
 * are open, so a subclass can show and remove a different set on the same screen.
 */
package com.mivazo.main

import android.content.Context
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import app.pics.entity.PhotoData
import app.refresh.CollectionHelper
import app.refresh.LocaleHelper
import app.refresh.WallpaperHelper
import com.btfl.pics.R
import java.util.Locale

open class CollectionActivity : AppCompatActivity() {

	lateinit var adapter: CollectionAdapter
	private val items = ArrayList<PhotoData>()

	/**
	 * The arguments are swapped, so a larger time sorts first (newest first).
	 */
	private class NewestFirstComparator : Comparator<PhotoData> {
		override fun compare(o1: PhotoData, o2: PhotoData): Int {
			return compareValues(o2.time, o1.time)
		}
	}

	protected open fun loadCollection() {
		CollectionHelper.loadCollectionPhotos {
			// A list of zero or one item is already in order, so sorting is skipped.
			if (it.size > 1) {
				it.sortWith(NewestFirstComparator())
			}
			adapter.setNewData(it)
		}
	}

	// 传入所选语种的Context
	override fun attachBaseContext(newBase: Context?) {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			// On API 24 and later the chosen language is applied by wrapping the base context;
			// older versions use the locale update that CustomApplication applies to the whole
			// app.
			super.attachBaseContext(LocaleHelper.createLocaleContext(newBase!!, Locale(CustomApplication.language)))
		} else {
			super.attachBaseContext(newBase)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_collection)
		//广告
		val adBanner = findViewById<AdLinearLayout>(R.id.adBanner)
		val adId = getString(R.string.id10)
		adBanner.loadAd(adId)
		//后退按钮
		findViewById<ImageView>(R.id.ivBack).setOnClickListener {
			finish()
		}
		//加载收藏
		loadCollection()
		//显示收藏列表
		findViewById<RecyclerView>(R.id.rclCollection).layoutManager = LinearLayoutManager(this)
		adapter = CollectionAdapter(items)
		findViewById<RecyclerView>(R.id.rclCollection).adapter = adapter
		adapter.setOnItemChildClickListener { adapter, view, position ->
			val item = adapter.data[position] as PhotoData
			when (view.id) {
				R.id.btnSetWallpaper -> {
					val loadingText = getString(R.string.loading)
					val loadingDialog = LoadingDialog(this)
					loadingDialog.show()
					loadingDialog.showMessage(loadingText)
					WallpaperHelper.setWallpaperFromUrl(item.photoUrl) {
						loadingDialog.dismiss()
					}
				}
				R.id.btnDelete -> {
					removePhoto(item)
					// The row leaves the list at once; the stored copy is removed through the
					// callback in removePhoto.
					adapter.remove(position)
				}
			}
		}
		adapter.setOnItemClickListener { adapter, view, position ->
			val item = adapter.data[position] as PhotoData
			FullImageActivity.start(item.photoUrl)
		}
	}

	protected open fun removePhoto(item: PhotoData) {
		// photoId must not be null here, or the !! throws.
		CollectionHelper.removeCollectionPhoto(item.photoId!!) {
			//更新时间并存入不喜欢的列表
			item.time = System.currentTimeMillis()
			CollectionHelper.addGiveUpPhoto(item)
		}
	}

}
