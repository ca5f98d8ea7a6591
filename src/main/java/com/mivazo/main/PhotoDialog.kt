/*
 * Presents one photo in an AlertDialog with two buttons that run callbacks the caller registers.
 * onCreate inflates the layout and wires each button to a lambda that reads the callback field
 * when clicked, so setOnSkip and setOnCollect work whether they are called before or after show.
 * loadImage shows a numeric url as a drawable resource and loads any other url through Glide.
 */
package com.mivazo.main

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import app.refresh.isNumeric
import com.btfl.pics.R
import com.bumptech.glide.Glide

/**
 * Shows one photo with Skip and Collect. Call after show(), once the layout is set.
 */
class PhotoDialog(context: Context) : AlertDialog(context) {
    /**
     * Both callbacks start as empty lambdas, so a click on a button with no callback set does
     * nothing.
     */
    private var onSkip: () -> Unit = {}
    private var onCollect: () -> Unit = {}

    fun setOnSkip(func: () -> Unit) {
        onSkip = func
    }

    fun setOnCollect(func: () -> Unit) {
        onCollect = func
    }

    fun loadImage(photoUrl: String) {
        val ivPhoto = findViewById<ImageView>(R.id.ivPhoto)
        // A numeric url is a drawable resource id, as in FullImageActivity.
        if (photoUrl.isNumeric()) {
            ivPhoto.setImageResource(photoUrl.toInt())
        } else {
            Glide.with(context).load(photoUrl).into(ivPhoto)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_photo)
        findViewById<Button>(R.id.btnSkip).setOnClickListener { onSkip() }
        findViewById<Button>(R.id.btnCollect).setOnClickListener { onCollect() }
    }
}
