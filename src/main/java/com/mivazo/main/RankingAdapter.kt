/*
 * Binds PhotoData items for a BaseQuickAdapter list. Each row loads the photo URL into ivPhoto
 * with the same 200 by 200 center-crop Glide options as the ranking pages, and registers the
 * collect and set-wallpaper buttons as child click targets, so whoever owns the adapter handles
 * those clicks.
 */
package com.mivazo.main

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.btfl.pics.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import app.pics.entity.PhotoData

class RankingAdapter protected constructor() : BaseQuickAdapter<PhotoData, BaseViewHolder>(null) {
    override fun convert(holder: BaseViewHolder?, entity: PhotoData) {
        // A null holder binds nothing.
        holder?.let {
            val ivPhoto = holder.getView<ImageView>(R.id.ivPhoto)
            Glide.with(mContext)
                .load(entity.photoUrl)
                .apply(
                    RequestOptions().centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(200, 200)
                        .placeholder(R.mipmap.bg_main)
                        .dontAnimate()
                )
                .thumbnail(0.1f)
                .into(ivPhoto)
            holder.addOnClickListener(R.id.btnColl)
            holder.addOnClickListener(R.id.btnSetWallpaper)
        }
    }
}
