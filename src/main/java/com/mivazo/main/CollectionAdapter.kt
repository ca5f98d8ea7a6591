/*
 * Binds each saved photo to a list row. It loads a 200 by 200 center-cropped thumbnail with a
 * placeholder and full disk caching. It also registers the delete and wallpaper buttons, so the
 * activity's child-click listener gets their taps.
 */
package com.mivazo.main

import android.widget.ImageView
import app.pics.entity.PhotoData
import app.refresh.isNumeric
import com.btfl.pics.R
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class CollectionAdapter(list: List<PhotoData>?) :
	BaseQuickAdapter<PhotoData, BaseViewHolder>(R.layout.item_photo_collection, list) {

	override fun convert(helper: BaseViewHolder?, entity: PhotoData) {
		if (null == helper) return
		// A photoUrl made only of digits is loaded as an Int resource id; any other string is
		// loaded as a URL or path.
		if (entity.photoUrl.isNumeric()) {
			Glide.with(mContext)
				.load(entity.photoUrl.toInt())
				.apply(RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(200, 200).dontAnimate().placeholder(R.mipmap.bg_main))
				.thumbnail(0.1f)
				.into(helper.getView<ImageView>(R.id.ivPhoto))
		} else {
			Glide.with(mContext)
				.load(entity.photoUrl)
				.apply(RequestOptions().centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).override(200, 200).dontAnimate().placeholder(R.mipmap.bg_main))
				.thumbnail(0.1f)
				.into(helper.getView<ImageView>(R.id.ivPhoto))
		}


		helper.addOnClickListener(R.id.btnDelete)
		helper.addOnClickListener(R.id.btnSetWallpaper)
	}

}
