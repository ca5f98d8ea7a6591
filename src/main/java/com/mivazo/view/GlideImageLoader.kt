/*
 * Adapts the banner library's image loader to Glide; every banner item must be a PhotoData,
 * because path is cast to it and any other type throws.
 */
package com.mivazo.view

import android.content.Context
import android.widget.ImageView
import app.pics.entity.PhotoData
import com.bumptech.glide.Glide
import com.youth.banner.loader.ImageLoader

/**
 * Loads each banner image, a PhotoData, from its photoUrl.
 */
class GlideImageLoader : ImageLoader() {
    override fun displayImage(context: Context, path: Any, imageView: ImageView) {
        Glide.with(context).load((path as PhotoData).photoUrl).into(imageView)
    }
}
