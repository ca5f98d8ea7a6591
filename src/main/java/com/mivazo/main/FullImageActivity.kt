/*
 * Shows one picture full screen and lets the user set it as wallpaper or save it to storage. The
 * photo_url extra holds either a numeric drawable resource id or a URL. A resource id is shown and
 * saved from the app's resources; a URL is shown with Glide and downloaded through ApiClient. Each
 * button first asks for permission, then opens a LoadingDialog stored in progressDialog, and the
 * wallpaper or save step dismisses it when it finishes. A file is named after the id or the URL's
 * last segment and is not fetched again if WallpaperHelper already has it cached; a newly saved
 * file is passed to the media scanner.
 */
package com.mivazo.main

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast
import app.refresh.LogUtil
import app.refresh.WallpaperHelper
import app.refresh.isNumeric
import com.bumptech.glide.Glide
import com.btfl.pics.R
import com.github.chrisbanes.photoview.PhotoView
import org.jetbrains.anko.doAsync
import java.io.ByteArrayOutputStream

class FullImageActivity : AppCompatActivity() {

    companion object {
        /**
         * Starts from the application context, which has no task of its own, so
         * FLAG_ACTIVITY_NEW_TASK is needed for the launch.
         */
        fun start(photoUrl: String) {
            val intent = Intent(CustomApplication.instance, FullImageActivity::class.java)
            intent.putExtra("photo_url", photoUrl)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            CustomApplication.instance.startActivity(intent)
        }
    }

    private lateinit var progressDialog: LoadingDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_image)

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }

        val photoUrl = intent.getStringExtra("photo_url")
        // When isNumeric holds, the string is read as a drawable resource id rather than loaded as
        // a URL.
        if (photoUrl.isNumeric()) {
            findViewById<PhotoView>(R.id.ivPhoto).setImageResource(photoUrl.toInt())
        } else {
            Glide.with(this)
                    .load(photoUrl)
                    .into(findViewById<PhotoView>(R.id.ivPhoto))
        }

        findViewById<Button>(R.id.btnSetWallpaper).setOnClickListener {
            requestPermission {
                WallpaperHelper.requestStoragePermission {
                    val msg = getString(R.string.loading)
                    // Assigned before loadImage or the download callback, since both dismiss this
                    // lateinit dialog.
                    progressDialog = LoadingDialog(this).apply {
                        show()
                        showMessage(msg)
                    }
                    // The dialog stays up until WallpaperHelper calls back.
                    WallpaperHelper.setWallpaperFromUrl(photoUrl) {
                        progressDialog.dismiss()
                    }
                }
            }
        }

        findViewById<Button>(R.id.btnDownload).setOnClickListener {
            requestPermission { granted ->
                WallpaperHelper.requestStoragePermission {
                    val msg = getString(R.string.loading)
                    progressDialog = LoadingDialog(this).apply {
                        show()
                        showMessage(msg)
                    }
                    // Each path through loadImage that runs to its end dismisses this dialog.
                    loadImage(photoUrl)
                }
            }
        }

    }

    /**
     * Kept per activity instance, so a new instance asks again.
     */
    private var permissionRequested: Boolean = false
    /**
     * Only the first call goes through WallpaperHelper.requestStoragePermission. Later calls run
     * the callback at once with permissionRequested, which is then true.
     */
    private fun requestPermission(callback: (granted: Boolean) -> Unit) {
        if (!permissionRequested) {
            permissionRequested = true
            WallpaperHelper.requestStoragePermission(callback)
        } else {
            callback(permissionRequested)
        }
    }

    private fun loadImage(imgUrl: String) {
        if (imgUrl.isNumeric()) {
            // Decoding, compressing and saving run off the main thread; the dialog and toasts are
            // reached through runOnUiThread.
            doAsync {
                // E.g. resource id 42 is cached as 42.webp.
                val fileName = "$imgUrl.webp"
                //检查本地文件是否存在
                if (WallpaperHelper.hasCachedFile(fileName)) {
                    runOnUiThread {
                        val msg = getString(R.string.download_been)
                        Toast.makeText(this@FullImageActivity, msg, Toast.LENGTH_SHORT).show()
                        progressDialog.dismiss()
                    }
                    return@doAsync
                }

                val bitmap = BitmapFactory.decodeResource(resources, imgUrl.toInt())
                val baos = ByteArrayOutputStream()
                // Re-encodes the decoded bitmap as WEBP at quality 100 in memory, so the saved
                // file is WEBP whatever the resource's own format.
                bitmap.compress(Bitmap.CompressFormat.WEBP, 100, baos)
                val bytes = baos.toByteArray()

                // save file to sdcard
                val file = WallpaperHelper.getCropFile(fileName)
                val saved = WallpaperHelper.saveBytes(file, bytes)
                // The dialog closes whether or not the save worked.
                runOnUiThread { progressDialog.dismiss() }
                if (saved) {
                    // Scanning lets other apps find the new file through the media store; the
                    // callback only logs.
                    MediaScannerConnection.scanFile(this@FullImageActivity, arrayOf(WallpaperHelper.getCropFile(fileName).path), null) { path, uri ->
                        Log.i("ExternalStorage", "Scanned $path")
                        Log.i("ExternalStorage", "-> uri=$uri")
                    }
                }
            }
            return
        }
        // Takes the text after the last slash, so a/b/c.jpg gives c.jpg; with no slash lastIndexOf
        // gives -1 and the whole string is kept.
        val fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1, imgUrl.length)
        if (WallpaperHelper.hasCachedFile(fileName)) {
            progressDialog.dismiss()
            val dMsg = getString(R.string.download_been)
            Toast.makeText(this@FullImageActivity, dMsg, Toast.LENGTH_SHORT).show()
            return
        }

        // The callback may arrive off the main thread, so its UI steps are posted with
        // runOnUiThread while the bytes are written on the callback's own thread.
        ApiClient.downloadBytes(imgUrl) { bytes, success ->
            runOnUiThread { progressDialog.dismiss() }
            if (success) {
                // save file to sdcard
                val file = WallpaperHelper.getCropFile(fileName)
                LogUtil.log("download file path", file.path)

                if (WallpaperHelper.saveBytes(file, bytes)) {
                    MediaScannerConnection.scanFile(this@FullImageActivity, arrayOf(file.path), null) { path, uri ->
                        Log.i("ExternalStorage", "Scanned $path")
                        Log.i("ExternalStorage", "-> uri=$uri")
                    }
                }
            } else {
                // A toast appears only when the download fails.
                runOnUiThread {
                    val msg = getString(R.string.download_failure)
                    Toast.makeText(this@FullImageActivity, msg, Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

}
