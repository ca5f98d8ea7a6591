/*
 * Reuses CollectionActivity's screen for skipped photos: it fills the adapter from
 * CollectionHelper's skipped list and deletes from that list, which needs a non-null photoId.
 */
package com.mivazo.main

import app.pics.entity.PhotoData
import app.refresh.CollectionHelper

/**
 * The skipped photos, in the collection's list and layout.
 */
class GiveUpActivity : CollectionActivity() {

	override fun loadCollection() {
		CollectionHelper.loadGiveUpPhotos {
			adapter.setNewData(it)
		}
	}

	override fun removePhoto(item: PhotoData) {
		CollectionHelper.removeGiveUpPhoto(item.photoId!!) {}
	}
}
