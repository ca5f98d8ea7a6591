/*
 * Runs the main screen, where photo views float inside a ContainerLayout at five fixed slot
 * positions. Photos arrive from the scheduler's new-photo listener and from
 * CollectionHelper.loadContainerPhotos, and both feed addRandomPhotoView, which assigns each photo
 * a slot. Tapping a floating photo or the get-photo button opens a PhotoDialog. Its skip and
 * collect callbacks store the photo through CollectionHelper, remove the view and restart the
 * floating. The slot fields nextIndex and availableIndexes, the shared click debounce, and the
 * clickable state of viewBg tie these flows together. onStart and onStop start and stop the
 * floating.
 */
package com.mivazo.main

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Toast
import app.pics.entity.Coordinate
import app.pics.entity.PhotoData
import app.pics.entity.ResponseData
import app.refresh.CollectionHelper
import app.refresh.LocaleHelper
import app.refresh.LogUtil
import app.refresh.ScreenMetrics
import com.btfl.pics.R
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mivazo.view.ContainerLayout
import com.mivazo.view.MainMsgView
import java.util.Locale

class MainActivity : AppCompatActivity() {
    /**
     * Next slot to hand out when no freed slot exists; addRandomPhotoView wraps it back to 0 once
     * it reaches coordinates.size.
     */
    private var nextIndex = 0
    /**
     * Slot indexes of tapped photos, waiting for reuse; onPhotoTapped's contains check keeps each
     * index in here at most once.
     */
    private val availableIndexes = ArrayList<Int>()
    /**
     * Set by initCoordinates in onCreate before any photo source is registered; reading it earlier
     * would throw because it is lateinit.
     */
    private lateinit var coordinates: ArrayList<Coordinate>
    /**
     * Time of the back press that last showed the exit hint; 0 makes the first press always show
     * the hint.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Last click time seen by isClickAllowed, updated on every call, including rejected ones.
     */
    private var lastClickTime: Long = 0
    private val clickIntervalMs = 500L
    /**
     * Kept as a field so onStop can remove the same Runnable instance that onStart posted.
     */
    private val startFloating = Runnable { findViewById<ContainerLayout>(R.id.flRandom).start() }

    companion object {
        /**
         * Copy of the slot count, readable without an activity instance; it stays 0 until
         * initCoordinates has run once.
         */
        private var coordinateCount = 0
        fun getCoordinateCount(): Int {
            return coordinateCount
        }
    }

    /**
     * From API 24 on, wraps the base context with CustomApplication.language unless a language
     * change is pending; otherwise the base context passes through unchanged. On that path
     * newBase!! throws if the system passes null.
     */
    override fun attachBaseContext(newBase: Context?) {
        val context: Context?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !CustomApplication.languageChanged) {
            val locale = Locale(CustomApplication.language)
            context = LocaleHelper.createLocaleContext(newBase!!, locale)
        } else { //7.0以下走这里
            context = newBase
        }
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        RefreshScheduler.instance.refresh()
        RefreshScheduler.instance.start()

        LogUtil.log("logsss", "onCreate")
        setContentView(R.layout.activity_main)
        LogUtil.log("mainActivity", ScreenMetrics.screenHeight)

        // Must run before initCoordinates, which relies on ScreenMetrics for dp conversion and the
        // tall-screen check.
        ScreenMetrics.init(this)

        // 初始化5个随机位置
        initCoordinates()
        setupGetPhotoButton()
        bindCollectionClick()
        findViewById<ImageView>(R.id.ivGiveUp).setOnClickListener {
            startActivity(Intent(this, GiveUpActivity::class.java))
        }
        findViewById<ImageView>(R.id.ivDescription).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        findViewById<ImageView>(R.id.ivHead).setOnClickListener {
            startActivity(Intent(this, RankingActivity::class.java))
        }

        // Both this listener and observeRandomPhotos add views through addRandomPhotoView, which
        // drops photos once every slot is filled.
        app.refresh.RefreshScheduler.instance.setOnNewListener {
            addRandomPhotoView(it)
        }
        app.refresh.RefreshScheduler.instance.start()
        observeRandomPhotos()
    }

    override fun onDestroy() {
        super.onDestroy()
        LogUtil.log("logsss", "onDestroy")
    }

    /**
     * Consumes every back press. A press within 2000 ms of the last hint opens the exit dialog
     * through confirm; otherwise it shows the hint and restarts the window. Example: a press at
     * 10000 shows the hint, a press at 11500 (1500 < 2000) opens the dialog, and a press at 12500
     * (2500) shows the hint again.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val thisTime = System.currentTimeMillis()
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            //两秒内不重复点击返回才生效，否则退出
            if (thisTime - lastBackPressTime < 2000) {
                RefreshScheduler.instance.confirm {
                    showExitDialog()
                }
            } else {
                Toast.makeText(this, getString(R.string.msg_exit), Toast.LENGTH_SHORT).show()
                //更新lastBackPressTime时间
                lastBackPressTime = System.currentTimeMillis()
            }
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onPause() {
        super.onPause()
        LogUtil.log("logsss", "onPause")
    }

    override fun onResume() {
        super.onResume()
        LogUtil.log("logsss", "onResume")
    }

    override fun onStart() {
        super.onStart()
        LogUtil.log("logsss", "onStart")
        // Playback starts 1 s after onStart, and onStop stops it again or keeps it from starting.
        findViewById<ContainerLayout>(R.id.flRandom).postDelayed(startFloating, 1000)
        if (CustomApplication.languageChanged) {
            // The flag is cleared right after the recreate request, so one language change
            // triggers only one recreate.
            recreate()
            CustomApplication.languageChanged = false
        }
        startGetMsgAnimation()
    }

    override fun onStop() {
        LogUtil.log("logsss", "onStop")
        super.onStop()
        // Cancels a start still pending from onStart, so a quick start and stop never leaves the
        // floating running.
        findViewById<ContainerLayout>(R.id.flRandom).removeCallbacks(startFloating)
        findViewById<ContainerLayout>(R.id.flRandom).stop()
    }

    /**
     * 获取随机图片接口调用
     */
    private fun fetchRandomPhoto() {
        // viewBg becomes clickable while the request is pending and the floating area is hidden.
        // showFunMenu makes it non-clickable again once the callback finishes.
        val btnView = findViewById<View>(R.id.viewBg)
        btnView.isClickable = true
        val flRandom = findViewById<ContainerLayout>(R.id.flRandom)
        flRandom.visibility = View.INVISIBLE
        //播放发射图片动画
        val anim = AnimationUtils.loadAnimation(this, R.anim.anim_get_msg)
        findViewById<ImageView>(R.id.ivMsg).startAnimation(anim)

        ApiClient.loadPhoto { response, ifSuccess ->
            try {
                if (ifSuccess) {
                    // Gson needs the full generic type through a TypeToken; a bare ResponseData
                    // class would not give it PhotoData as the type of data.
                    val responseType = object : TypeToken<ResponseData<PhotoData>>() {}.type
                    val resp: ResponseData<PhotoData> = Gson().fromJson(response, responseType)
                    val photoData = resp.data
                    if (photoData != null) {
                        // A null target view means neither skip nor collect removes any view from
                        // flRandom.
                        showPhotoDialog(null, photoData)
                        findViewById<View>(R.id.viewBg).isClickable = false
                        findViewById<ContainerLayout>(R.id.flRandom).visibility = View.VISIBLE
                        findViewById<ImageView>(R.id.ivMsg).animation = null
                        findViewById<ImageView>(R.id.ivMsg).visibility = View.GONE
                    } else {
                        showNoPhotoState() // 显示无图片状态
                    }
                } else {
                    showNoPhotoState() // 显示无图片状态
                }
            } catch (e: Exception) {
                showNoPhotoState() // 显示无图片状态
            }
            // Runs on success, on empty data and after exceptions alike.
            showFunMenu()
        }
    }

    /**
     * 初始化坐标
     */
    private fun initCoordinates() {
        // The list order fixes the slot indexes 0 to 4 that MainMsgView.setIndex and
        // availableIndexes refer to; dp values become px for the current density.
        coordinates = arrayListOf(
            Coordinate(ScreenMetrics.dpToPx(10f), ScreenMetrics.dpToPx(30f)),
            Coordinate(ScreenMetrics.dpToPx(20f), ScreenMetrics.dpToPx(230f)),
            Coordinate(ScreenMetrics.dpToPx(300f), ScreenMetrics.dpToPx(235f)),
            Coordinate(ScreenMetrics.dpToPx(310f), ScreenMetrics.dpToPx(30f)),
            Coordinate(ScreenMetrics.dpToPx(160f), ScreenMetrics.dpToPx(150f)),
        )

        if (ScreenMetrics.isTallScreen()) {
            val flRandom = findViewById<ContainerLayout>(R.id.flRandom)
            val layoutParams = flRandom.layoutParams as RelativeLayout.LayoutParams
            // On tall screens the floating area is pushed down by a fraction of the screen height;
            // for example, 2400 px gives a top margin of 500 px.
            layoutParams.topMargin = (ScreenMetrics.screenHeight.toDouble() / 4.8).toInt()
            flRandom.layoutParams = layoutParams
            flRandom.requestLayout()
        }
        coordinateCount = coordinates.size
    }

    private fun bindCollectionClick() {
        findViewById<ImageView>(R.id.ivCollection).setOnClickListener {
            if (isClickAllowed()) {
                startActivity(Intent(this, CollectionActivity::class.java))
            }
        }
    }

    private fun observeRandomPhotos() {
        CollectionHelper.loadContainerPhotos { photo ->
            // 更新 UI 显示新图片
            addRandomPhotoView(photo)
        }
    }

    /**
     * 随机按钮点击丢弃操作
     */
    private fun throwPhotoAway(photoView: View?, photoData: PhotoData) {
        // The view is null when the dialog came from the get-photo button; only the throw
        // animation plays then.
        if (photoView!=null){
            findViewById<ContainerLayout>(R.id.flRandom).removeView(photoView)
        }
        val anim = AnimationUtils.loadAnimation(this, R.anim.throw_send_msg)
        findViewById<ImageView>(R.id.ivMsg).visibility = View.VISIBLE
        val animView = findViewById<ImageView>(R.id.ivMsg)
        animView.startAnimation(anim)
        setFunMenuVisible(false)
        // The menu, the animation view and the floating are restored only after the throw
        // animation ends, so they stay hidden while it plays.
        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                val btnView = findViewById<View>(R.id.viewBg)
                btnView.isClickable = false
                findViewById<ImageView>(R.id.ivMsg).animation = null
                findViewById<ImageView>(R.id.ivMsg).visibility = View.INVISIBLE
                setFunMenuVisible(true)
                findViewById<ContainerLayout>(R.id.flRandom).start()
                startGetMsgAnimation()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
    }

    private fun recordPhoto(photoData: PhotoData) {
        // Stamps the collection time before storing.
        photoData.time = System.currentTimeMillis()
        CollectionHelper.addCollectionPhoto(photoData)
    }

    private fun onPhotoTapped(photoView: View, photoData: PhotoData) {
        // Frees the tapped photo's slot so the next added photo can reuse its position.
        if (photoView is MainMsgView && !availableIndexes.contains(photoView.getIndex())) {
            availableIndexes.add(photoView.getIndex())
        }
        // refresh reports whether something was shown; if so, the dialog opens 100 ms later
        // instead of immediately.
        val adShown = RefreshScheduler.instance.refresh()
        RefreshScheduler.instance.start()
        // Floating stays paused until skip or collect restarts it.
        findViewById<ContainerLayout>(R.id.flRandom).pause()
        if (adShown) {
            photoView.postDelayed({
                showPhotoDialog(photoView, photoData)
            }, 100)
        } else {
            showPhotoDialog(photoView, photoData)
        }

    }

    /**
     * 飞行菜单
     */
    private fun showFunMenu() {
        setFunMenuVisible(true)
        val btnView = findViewById<View>(R.id.viewBg)
        btnView.isClickable = false
    }

    /**
     * GONE rather than INVISIBLE, so the hidden menu takes no layout space.
     */
    private fun setFunMenuVisible(isVisible: Boolean) {
        if (isVisible){
            findViewById<LinearLayout>(R.id.llFun).visibility = View.VISIBLE
        }else{
            findViewById<LinearLayout>(R.id.llFun).visibility = View.GONE
        }
    }

    /**
     * 显示信纸视图
     */
    private fun showPhotoDialog(targetView: View?, photoData: PhotoData) {
        val photoDialog = PhotoDialog(this)
        // The dialog is shown before the image and message are set on it.
        photoDialog.show()
        photoDialog.loadImage(photoData.photoUrl)
        // Skip records the photo as given up even when it has no photoId; the throw animation and
        // view removal happen only when photoId is non-null.
        photoDialog.setOnSkip {
            photoDialog.dismiss()

            photoData.time = System.currentTimeMillis()
            CollectionHelper.addGiveUpPhoto(photoData)
            if (photoData.photoId != null) {
                throwPhotoAway(targetView, photoData)
            }
            // The skip path leaves viewBg clickable, while collect and showFunMenu set it back to
            // non-clickable.
            findViewById<View>(R.id.viewBg).isClickable = true
        }
        photoDialog.setOnCollect {
            // 记录图片
            recordPhoto(photoData)
            // 移除图片视图
            if (targetView!=null){
                findViewById<ContainerLayout>(R.id.flRandom).removeView(targetView)
            }

            // The collected photo's view is removed and the floating restarts, but its slot index
            // was already freed in onPhotoTapped.
            findViewById<View>(R.id.viewBg).isClickable = false
            Toast.makeText(this, getString(R.string.collection_success), Toast.LENGTH_SHORT).show()
            findViewById<ContainerLayout>(R.id.flRandom).start()
            photoDialog.dismiss()

            startGetMsgAnimation()
        }
        photoDialog.setMessage(photoData.photoUrl)
    }

    /**
     * 随机视图
     */
    @Synchronized
    private fun addRandomPhotoView(photoData: PhotoData) {
        val currentCount = findViewById<ContainerLayout>(R.id.flRandom).childCount
        // childCount counts every child of flRandom, so the area is full at five views.
        if (currentCount >= coordinates.size) return

        // A freed slot, chosen at random, takes priority and leaves nextIndex as it is. Otherwise
        // slots are handed out in order from nextIndex.
        var index = -1
        if (availableIndexes.isNotEmpty()) {
            index =
                availableIndexes.removeAt((Math.random() * availableIndexes.size).toInt())
        }

        val photoView = MainMsgView(this)
        photoView.setPhotoData(photoData)
        photoView.setBackgroundResource(R.mipmap.icon_main_photo)

        // 创建布局参数
        val layoutParams = FrameLayout.LayoutParams(ScreenMetrics.dpToPx(90f), ScreenMetrics.dpToPx(90f))
        if (nextIndex>= coordinates.size){
            nextIndex = 0
        }
        if (index < 0) {
            index = nextIndex++
        }
        LogUtil.log("coordinate", "indexi ----> $index")
        val coordinate = coordinates[index]

        photoView.setIndex(index)
        layoutParams.leftMargin = coordinate.leftMargin
        layoutParams.topMargin = coordinate.topMargin
        photoView.layoutParams = layoutParams
        // Taps go through the shared debounce, then open the dialog and remove the photo from the
        // container store.
        findViewById<ContainerLayout>(R.id.flRandom).addPhotoView(photoView) { view, photoData ->
            if (isClickAllowed()) {
                onPhotoTapped(view, photoData)
                // photoId!! throws if a floating photo has no id.
                CollectionHelper.removeContainerPhoto(photoData.photoId!!)
            }
        }
    }

    private fun startGetMsgAnimation() {
        val anim = AnimationUtils.loadAnimation(this, R.anim.anim_get_msg).apply {
            startOffset = 1000 // 延迟开始时间（毫秒）
        }
    }

    /**
     * Allows a click only if 500 ms have passed since the previous call. Because rejected calls
     * also reset lastClickTime, taps at 1000, 1300 and 1700 ms give true, false and false.
     */
    private fun isClickAllowed(): Boolean {
        val currentTime = System.currentTimeMillis()
        val result = currentTime - lastClickTime >= clickIntervalMs
        lastClickTime = currentTime
        return result
    }

    private fun setupGetPhotoButton() {
        findViewById<ImageView>(R.id.ivGetPhoto).setOnClickListener {
            if (isClickAllowed()) {
                // The pause and scheduler start below happen right away; the fetch happens only
                // when confirm runs its block.
                RefreshScheduler.instance.confirm {
                    fetchRandomPhoto()
                }
                findViewById<ContainerLayout>(R.id.flRandom).pause()
                RefreshScheduler.instance.start()
            }
        }
    }

    private fun showNoPhotoState() {
        Toast.makeText(
            this,
            getString(R.string.not_msg),
            Toast.LENGTH_LONG
        ).show()

        // Restores the toolbar, menu and floating area that a fetch may have hidden.
        findViewById<View>(R.id.viewBg).isClickable = false
        findViewById<LinearLayout>(R.id.llTopTool).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.llFun).visibility = View.VISIBLE
        findViewById<ContainerLayout>(R.id.flRandom).visibility = View.VISIBLE
    }

    /**
     * 二次确认弹窗
     */
    private fun showExitDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.adl_hint))
        //消息体
        builder.setMessage(R.string.adl_msg)
        //取消按钮
        builder.setNegativeButton(R.string.adl_cancel, EmptyClickListener)
        //确认按钮
        builder.setPositiveButton(
            R.string.adl_yes,
            object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    exitApp()
                }
            })
        val alertDialog = builder.create()
        alertDialog.setCancelable(false)
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.show()
    }

    private fun exitApp() {
        finish()
        //退出APP，并且释放进程
        System.exit(0)
    }
}
