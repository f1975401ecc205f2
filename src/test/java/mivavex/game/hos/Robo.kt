/*
 * Gives every Robolectric test a fresh GameServer with AppVal.host pointing at it. Helpers start
 * Main, reach the shared preferences, run the main looper until a condition holds or for a span of
 * looper time, and search the view tree. idleUntil mixes looper runs with short real sleeps, so
 * work off the main thread can finish between runs.
 */
package mivavex.game.hos

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts Main as the launcher does, with AppVal.host pointed at a GameServer stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
abstract class Robo {
    lateinit var server: GameServer
    lateinit var controller: ActivityController<Main>
    val main: Main get() = controller.get()

    @Before fun serverStart() {
        server = GameServer()
        // Set before start, so Main's first requests already go to this server.
        AppVal.host = server.url
    }

    @After fun serverStop() = server.close()

    fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("def", Context.MODE_PRIVATE)

    fun start(): Main {
        // setup runs create, start, resume and visible, as a launch would.
        controller = Robolectric.buildActivity(Main::class.java).setup()
        return main
    }

    /** Runs the main looper, real time passing, until done() holds or 10 s are over. */
    fun idleUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            // idle runs only tasks already due; the 20 ms sleep gives work off the main thread
            // time to post its results.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * Advances the looper's clock and runs the tasks that fall due within ms, without waiting in
     * real time.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    fun <T : View> find(v: View, type: Class<T>, text: String? = null): T? {
        // Searches depth-first and returns the first match in child order; when text is given, the
        // view's text must equal it.
        if (type.isInstance(v) && (text == null || (v as? TextView)?.text == text)) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i), type, text)?.let { return it }
        return null
    }

    /**
     * Only shown TextViews count, so hidden popups add nothing.
     */
    fun texts(v: View = main.window.decorView): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else if (v is TextView && v.isShown) listOf(v.text.toString()) else listOf()
}
