/*
 * Caches the screen size and density from the first non-null context given to init; later init
 * calls return at once, and isTallScreen and dpToPx read the cached values.
 */
package app.refresh

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager

/**获取屏幕属性
 */
object ScreenMetrics {
    var screenHeight: Int = 0
        private set
    var screenWidth: Int = 0
        private set
    private var density: Float = 0f
    /**判断屏幕高度是否在 1921..2559 像素之间*/
    fun isTallScreen(): Boolean {
        return screenHeight in 1921..2559
    }


    private var initialized: Boolean = false

    fun init(context: Context?) {
        if (initialized || context == null) {
            return
        }
        initialized = true
        val dm = DisplayMetrics()
        val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.defaultDisplay.getMetrics(dm)
        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels
        density = dm.density
    }

    fun dpToPx(dp: Float): Int {
        // Adding 0.5 rounds to the nearest pixel: for example, 10dp at density 2.75 is 27.5 + 0.5
        // = 28. Before init, density is 0, so the result is 0.
        return (dp * density + 0.5f).toInt()
    }

}
