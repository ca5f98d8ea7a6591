/*
 * Shows a modal, non-cancelable progress dialog from layout progress_loading, sized to three
 * quarters of the screen width; its message text can be replaced while it is showing.
 */
package com.mivazo.main

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import android.widget.TextView
import app.refresh.ScreenMetrics
import com.btfl.pics.R

class LoadingDialog(context: Context) : AlertDialog(context) {
    /**
     * Acts only while showing, since tvMessage exists only after onCreate has set the content
     * view; calls made earlier are dropped.
     */
    fun showMessage(message: String) {
        if (this.isShowing) {
            val textView = this.findViewById<TextView>(R.id.tvMessage)
            textView.text = message
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val p = window!!.attributes

        // For example, a screenWidth of 1080 gives a width of 810.
        p.width = (ScreenMetrics.screenWidth * 0.75).toInt()
        window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
        setContentView(R.layout.progress_loading)
        setCanceledOnTouchOutside(false)
        setCancelable(false)
    }
}
