// Stand-in for the phone's screen and finger: it starts the portal stand-in on a data folder, registers the key store and
// storage stand-ins, builds MainActivity in Robolectric, and then taps, types, picks files, goes back and lets time pass as a
// person would, printing what the screen shows. The tests drive the app through it too.
package stubs.phone

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.VideoView
import com.ralsaro.ketiplaylite.MainActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import stubs.KeyStoreStub
import stubs.StorageStub
import stubs.portal.Portal

class Phone(data: File) {
    private var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /** Every activity that the app started (viewers, browser, pickers), oldest first. */
    val started = mutableListOf<Intent>()
    private val pickers = mutableListOf<ShadowActivity.IntentForResult>()

    init {
        Portal.start(data)
        KeyStoreStub.register()
        StorageStub.register()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    private fun field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)

    /** Runs the main looper until the app's background work has ended and nothing more is due. */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        do {
            looper.idle()
            try { (field("io") as ExecutorService).submit { }.get(60, TimeUnit.SECONDS) } catch (_: RejectedExecutionException) { }
            val thumbnails = field("thumbnails") as ThreadPoolExecutor
            while (thumbnails.activeCount > 0 || thumbnails.queue.isNotEmpty()) Thread.sleep(10)
        } while (!looper.isIdle)
        val shadow = shadowOf(activity)
        generateSequence { shadow.nextStartedActivityForResult }.forEach { pickers += it }
        generateSequence { shadow.nextStartedActivity }.forEach { started += it }
    }

    /** The shown views, the current screen's first, then the open dialog's. */
    fun views(): List<View> {
        val out = mutableListOf<View>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            out += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.findViewById<View>(android.R.id.content)!!)
        dialog()?.let { walk(it.window!!.decorView) }
        return out
    }

    fun dialog(): AlertDialog? = (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.takeIf { it.isShowing }

    /** The address that the player was given: VideoView keeps setVideoURI(uri, headers)'s in its own fields. */
    fun player(video: VideoView): Pair<String?, Map<*, *>?> {
        fun of(name: String) = VideoView::class.java.getDeclaredField(name).apply { isAccessible = true }.get(video)
        return ((of("mUri") ?: shadowOf(video).videoURIString)?.toString()) to of("mHeaders") as Map<*, *>?
    }

    fun screen(): List<String> = views().mapNotNull { view ->
        when (view) {
            is EditText -> "[field] ${view.contentDescription} = ${view.text}"
            is Button -> "[button] ${view.text}"
            is TextView -> view.text.takeIf { it.isNotEmpty() }?.toString()
            is Spinner -> "[choice] ${view.selectedItem} among ${(0 until view.adapter.count).map { view.adapter.getItem(it) }}"
            is VideoView -> "[player] ${player(view).first}"
            is ImageView -> "[picture] ${view.contentDescription}"
            else -> null
        }
    } + started.map { "[started] ${it.action} ${it.data ?: ""} ${it.type ?: ""}".trim() }

    fun shows(text: String) = screen().any { text in it }

    fun tap(text: String): Boolean {
        // Only a Button whose whole text matches can be tapped, unlike a finger, which reaches any
        // clickable view.
        val button = views().filterIsInstance<Button>().firstOrNull { it.text.toString() == text } ?: return false
        button.performClick()
        settle()
        return true
    }

    fun type(label: String, value: String): Boolean {
        // setText puts the value in at once, with no focus change or key events, unlike typing on
        // a device.
        views().filterIsInstance<EditText>().firstOrNull { it.contentDescription == label }?.setText(value) ?: return false
        return true
    }

    fun choose(text: String): Boolean {
        for (spinner in views().filterIsInstance<Spinner>()) {
            val index = (0 until spinner.adapter.count).firstOrNull { spinner.adapter.getItem(it) == text } ?: continue
            spinner.setSelection(index)
            return true
        }
        return false
    }

    /** Answers the newest picker that the app opened with this file, as the device's storage would. */
    fun pick(file: File): Boolean {
        val picker = pickers.removeLastOrNull() ?: return false
        // Always answers RESULT_OK, so a cancelled picker is never imitated.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(StorageStub.uri(file)))
        settle()
        return true
    }

    @Suppress("DEPRECATION")
    fun back() { activity.onBackPressed(); settle() }

    fun waitSeconds(seconds: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds)); settle() }

    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }
}
