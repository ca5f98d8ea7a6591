/*
 * Both fields are plain values the caller sets, starting as an empty PhotoData and slot 0;
 * ContainerLayout's click handler reads the photo when the view is tapped.
 */
package com.mivazo.view

import android.content.Context
import android.widget.ImageView
import app.pics.entity.PhotoData

/**
 * One floating photo of the main screen: its photo and the slot it sits in.
 */
class MainMsgView(context: Context) : ImageView(context) {
    private var photoData = PhotoData()
    private var index = 0

    fun setPhotoData(photoData: PhotoData) {
        this.photoData = photoData
    }

    fun getPhotoData(): PhotoData {
        return photoData
    }

    fun getIndex(): Int {
        return index
    }

    fun setIndex(index: Int) {
        this.index = index
    }
}
