/*
 * Keeps a small stock of photos and hands new ones to one listener. Building the lazy singleton
 * starts a timer on the main looper that calls refresh and then reschedules itself. Each refresh
 * fetches a new list from the server when three or fewer remain and no fetch is running. It also
 * moves the first listed photo into the container while that holds fewer than the coordinate
 * count.
 */
package app.refresh

import android.os.Handler
import android.os.Looper
import app.pics.entity.PhotoData
import com.mivazo.main.ApiClient
import com.mivazo.main.MainActivity

/**
 * 调度器：
 * 1. 每隔1~2分钟刷新一次
 * 2. 数量不超过3且未在加载时，从服务器加载图片
 * 3. 有新图片时通知监听者
 */
class RefreshScheduler {

	companion object {
		val instance by lazy { RefreshScheduler() }
		val mainHandler = Handler(Looper.getMainLooper())
	}

	private var onNewListen: ((PhotoData) -> Unit)? = null

	init {
		scheduleRefresh()
	}

	fun setOnNewListener(onNewListen: (PhotoData) -> Unit) {
		this.onNewListen = onNewListen
	}

	fun start() {
		//立即刷新
		refresh(true)
		mainHandler.postDelayed({
			//10秒后再刷新一次
			refresh(true)
		}, 10_000L)
	}

	private fun scheduleRefresh() {
		// Gives 1 or 2 minutes: an even millisecond count gives 0 + 1 = 1, an odd one gives 2.
		val interval = System.currentTimeMillis() % 2 + 1
		mainHandler.postDelayed({
			refresh(false)
			scheduleRefresh()
			LogUtil.log("postDelayed", "执行了")
		}, interval * 60 * 1000)
	}

	private fun refresh(force: Boolean) {
		CollectionHelper.countPhotoList {
			if (it <= 3 && !loading) {
				loading = true
				ApiClient.loadPhotoList { str, success ->
					if (success) {
						CollectionHelper.importFromJson(str)
					}
					// Cleared on failure too, so a failed fetch does not block later refreshes.
					loading = false
				}
			}
		}
		CollectionHelper.countContainerPhotos {
			if (it < MainActivity.getCoordinateCount()) {
				CollectionHelper.loadFirstPhotoListItem { data ->
					notifyNewPhoto(data)
				}
			}
		}
	}

	private fun notifyNewPhoto(photo: PhotoData) {
		CollectionHelper.addContainerPhoto(photo) {
			LogUtil.log("postDelayed", "新瓶子")
			onNewListen?.invoke(photo)
		}
	}

	private var loading = false
}
