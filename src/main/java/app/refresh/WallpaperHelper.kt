/*
 * Handles wallpaper images. It writes downloaded bytes into a "crop" folder on external storage.
 * It sets the system wallpaper either from a drawable resource id or from a URL that Glide
 * downloads. It also asks for storage permission. setWallpaperFromUrl chooses the path: a numeric
 * string is used as a resource id and set at once. Any other string is downloaded on a background
 * thread through doAsync, and the wallpaper is then set and the callback called on the UI thread.
 * Outcomes reach the user as toasts, and callers learn of them through the Boolean callback.
 */
package app.refresh

import android.Manifest
import android.app.WallpaperManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Environment
import android.widget.Toast
import com.btfl.pics.R
import com.bumptech.glide.Glide
import com.mivazo.main.CustomApplication
import com.yanzhenjie.permission.Action
import com.yanzhenjie.permission.AndPermission
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object WallpaperHelper {
    val cropDir: File
        get() = File(Environment.getExternalStorageDirectory().path, "crop")

    fun getCropFile(fileName: String): File {
        val dir = File(Environment.getExternalStorageDirectory().path, "crop")
        // When the folder is missing it is created first. If mkdirs fails, the returned File is
        // the external storage root itself, not a file named fileName.
        return if (!dir.exists()) {
            val created = dir.mkdirs()
            if (created) {
                File(dir, fileName)
            } else {
                File("${Environment.getExternalStorageDirectory()}")
            }
        } else {
            File(dir, fileName)
        }
    }

    fun saveBytes(imgFile: File, bytes: ByteArray): Boolean {
        return try {
            val out = FileOutputStream(imgFile)
            // use closes the stream even if write or flush throws, and the exception then reaches
            // the catch below.
            out.use {
                it.write(bytes)
                it.flush()
            }
            // The toast is posted to the main thread so saveBytes can be called from a background
            // thread; inside the block, this is the application.
            CustomApplication.instance.runOnUiThread {
                val toast = Toast.makeText(
                    this,
                    this.getString(R.string.download_success),
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }

            true
        } catch (e: Exception) {
            CustomApplication.instance.runOnUiThread {
                val toast = Toast.makeText(
                    this,
                    this.getString(R.string.download_failure),
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }
            false
        }
    }

    fun hasCachedFile(imgName: String?): Boolean {
        // A null name counts as no cached file.
        return if (imgName != null) File(cropDir, imgName).exists() else false
    }

    private fun setWallpaperFromFile(file: String) {
        try {
            val mWallpaperManager =
                CustomApplication.instance.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager?
            if (mWallpaperManager != null) {
                mWallpaperManager.setBitmap(
                    BitmapFactory.decodeFile(file)
                )
                val toast = Toast.makeText(
                    CustomApplication.instance,
                    CustomApplication.instance.getString(R.string.set_paper_success),
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }

        } catch (e: IOException) {
            val toast = Toast.makeText(
                CustomApplication.instance,
                CustomApplication.instance.getString(R.string.set_paper_failure),
                Toast.LENGTH_SHORT
            )
            toast.show()
        }
    }

    private fun setWallpaperFromResource(resId: Int) {
        try {
            val mWallpaperManager =
                CustomApplication.instance.getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager?
            if (mWallpaperManager != null) {
                // The resource id comes from setWallpaperFromUrl after a numeric check, so it is
                // used directly as a drawable id.
                mWallpaperManager.setBitmap(
                    BitmapFactory.decodeResource(CustomApplication.instance.resources, resId)
                )
                val toast = Toast.makeText(
                    CustomApplication.instance,
                    CustomApplication.instance.getString(R.string.set_paper_success),
                    Toast.LENGTH_SHORT
                )
                toast.show()
            }

        } catch (e: IOException) {
            val toast = Toast.makeText(
                CustomApplication.instance,
                CustomApplication.instance.getString(R.string.set_paper_failure),
                Toast.LENGTH_SHORT
            )
            toast.show()
        }
    }

    fun requestStoragePermission(result: (Boolean) -> Unit) {
        AndPermission.with(CustomApplication.instance)
            .runtime()
            .permission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            .onDenied(Action<List<String>> {
                val toast = Toast.makeText(
                    CustomApplication.instance,
                    CustomApplication.instance.getString(R.string.no_sdcard_permissions),
                    Toast.LENGTH_SHORT
                )
                toast.show()
            })
            .onGranted(Action<List<String>> {
                val editor =
                    CustomApplication.instance.getSharedPreferences("appData", Context.MODE_PRIVATE)
                        .edit()
                // The grant is stored as "rw_sd" in appData so other code can check it without
                // asking again.
                editor.putBoolean("rw_sd", true).apply()
                LogUtil.log("serWallpaper", "允许")
                result(true)
            })
            .start()
    }

    fun setWallpaperFromUrl(imgUrl: String, result: (Boolean) -> Unit) {
        // A string that isNumeric accepts is taken as a resource id and set on the calling thread,
        // with no download.
        if (imgUrl.isNumeric()) {
            setWallpaperFromResource(imgUrl.toInt())
            result(true)
        } else {
            doAsync {
                try {
                    // submit().get() blocks until Glide has the file cached, which is why it runs
                    // inside doAsync rather than on the UI thread.
                    val target = Glide.with(CustomApplication.instance).downloadOnly().load(imgUrl)
                        .submit().get()
                    LogUtil.log("downloadImg", target.name)
                    // The file is decoded, the wallpaper set and the callback run on the main
                    // thread, because setWallpaperFromFile shows a toast.
                    uiThread {
                        setWallpaperFromFile(target.path)
                        result(true)
                    }
                } catch (e: Exception) {
                    LogUtil.log("downloadImg", "下载失败")
                    uiThread {
                        result(false)
                    }
                }
            }
        }
    }
}
