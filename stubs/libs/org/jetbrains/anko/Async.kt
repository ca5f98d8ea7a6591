// Stand-in for Anko's doAsync/uiThread/runOnUiThread: runs blocks in order on one background thread
// and posts UI blocks to the main looper. Exceptions in a background block are caught and printed.
package org.jetbrains.anko

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

private val backgroundPool: ExecutorService by lazy {
    // One thread, so blocks run strictly in order; Anko's own doAsync uses a pool of several
    // threads with no such order.
    Executors.newSingleThreadExecutor { r -> Thread(r, "anko-async").apply { isDaemon = true } }
}

private fun onMainThread() = Looper.myLooper() == Looper.getMainLooper()

/** Receiver of a doAsync block; [weakRef] is the object doAsync was called on. */
class AnkoAsyncContext<T>(val weakRef: java.lang.ref.WeakReference<T>)

/** Posts [f] to the main thread (runs it at once when already there), with the caller as receiver. */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (onMainThread()) f(ref) else mainHandler.post { f(ref) }
    return true
}

/** Runs [task] on the background thread, after the tasks given before it; exceptions are printed, not rethrown. */
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AnkoAsyncContext(java.lang.ref.WeakReference(this))
    return backgroundPool.submit<Unit> {
        try {
            context.task()
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }
}

/** Runs [f] with this context as receiver on the main thread: at once if already on it, else posted. */
fun Context.runOnUiThread(f: Context.() -> Unit) {
    if (onMainThread()) f() else mainHandler.post { f() }
}
