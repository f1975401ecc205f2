/*
 * Checks Main's start-up and F_main through Robolectric against the local GameServer. On start, a
 * new auid is created, saved in the "def" preferences and registered with the server, and the five
 * sounds are released when the activity is destroyed. The top-score lists render the server's
 * records, the name setting sends a request only for a changed name, and banners from both ad
 * libraries are placed. Work that finishes later is waited on with idleUntil, so each assertion
 * runs only after the looper has delivered the server's answers.
 */
package mivavex.game.hos

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

class MainTest : Robo() {
    @Test fun startShowsF_mainAndKeepsNewAuid() {
        // Gives every media source empty info, so the shadowed MediaPlayer accepts the app's sound
        // sources.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        start()
        assertTrue(main.curfragment is F_main)
        // The auid arrives asynchronously, so the test waits until it is stored before comparing.
        assertTrue(idleUntil { prefs().getString("auid", "") != "" })
        assertEquals(main.auid, prefs().getString("auid", ""))
        assertTrue(server.players.containsKey(main.auid))
        val sounds = listOf(main.sound_pop, main.sound_move, main.sound_start, main.sound_end, main.sound_lose)
        // Destroying the activity must release all five players, which ShadowMediaPlayer reports
        // as the END state.
        controller.pause().stop().destroy()
        for (sound in sounds) assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).state)
    }

    @Test fun topScoresShowTheServersListsAtMostOneLoadIn120s() {
        // Ann's games of +300 and -100 give Win 1, Lose 1 and Score 200. Player b has no name and
        // a single +100 game, so it ranks second.
        server.players["a"] = GameServer.Player("a", "Ann").apply {
            games += GameServer.Game(LocalDate.now(), 300); games += GameServer.Game(LocalDate.now(), -100)
        }
        server.players["b"] = GameServer.Player("b").apply { games += GameServer.Game(LocalDate.now(), 100) }
        start()
        assertTrue(idleUntil { texts().contains("Ann") })
        val f = main.f_main!!
        assertTrue(f.scorenote.isShown)
        for (box in listOf(f.topdbox, f.topwbox, f.topmbox)) {
            // The score rows start at child 1 of each box, and the first row carries rank 1.
            val first = box.getChildAt(1) as F_main.TopScoreItemBox
            val second = box.getChildAt(2) as F_main.TopScoreItemBox
            assertEquals("1", first.ranklabel.text.toString())
            assertEquals("Ann", first.namelabel.text.toString())
            assertEquals("Win 1  Lose 1  Score 200", first.scorelabel.text.toString())
            assertEquals("unnamed", second.namelabel.text.toString())
            // The unnamed row's text colour has a lower alpha, its top byte, than the named row's.
            assertTrue(second.namelabel.currentTextColor.ushr(24) < first.namelabel.currentTextColor.ushr(24))
            assertEquals("Win 1  Score 100", second.scorelabel.text.toString())
        }
        // A second load right after the first is refused, so the server has seen the list request
        // only once.
        assertFalse(main.load())
        assertEquals(1, server.received.count { it.startsWith("/app-main.json.php") })
    }

    @Test fun nameSettingSendsAChangedNameOnly() {
        prefs().edit().putString("name", "Ann").commit()
        start()
        idleUntil { main.auid != "" }
        val f = main.f_main!!
        f.requireView().findViewById<Button>(R.id.settingbt).performClick()
        val box = f.settingbox!!
        assertTrue(box.isShown)
        assertEquals("Ann", f.setting_name!!.text.toString())
        assertEquals(1, f.setting_name!!.maxLines)
        // EditText1 honours its maxline argument, while the name field uses a single line.
        assertEquals(3, AppStyle.EditText1(main, maxline = 3).maxLines)
        f.setting_name!!.setText("Bee")
        // Cancel, the close button and a tap on the popup background all hide the box without
        // saving.
        find(box, Button::class.java, "Cancel")!!.performClick()
        assertFalse(box.isShown)

        f.requireView().findViewById<Button>(R.id.settingbt).performClick()
        // Reopening the box shows the saved name again, so the text typed before Cancel is gone.
        assertEquals("Ann", f.setting_name!!.text.toString())
        find(box, PJPop.CloseButton::class.java)!!.performClick()
        assertFalse(box.isShown)
        f.requireView().findViewById<Button>(R.id.settingbt).performClick()
        f.popx.bg!!.performClick()
        assertFalse(box.isShown)

        f.requireView().findViewById<Button>(R.id.settingbt).performClick()
        // OK with the name unchanged just closes the box; only the changed name below is sent, and
        // only once.
        find(box, Button::class.java, "OK")!!.performClick()
        assertFalse(box.isShown)
        f.requireView().findViewById<Button>(R.id.settingbt).performClick()
        f.setting_name!!.setText("Bee")
        find(box, Button::class.java, "OK")!!.performClick()
        assertTrue(idleUntil { prefs().getString("name", "") == "Bee" })
        assertEquals("Bee", main.name)
        assertEquals("Bee", server.players[main.auid]!!.name)
        assertEquals(1, server.received.count { it.startsWith("/app-user-set.json.php") })
    }

    @Test fun adsRunThroughTheStandIns() {
        start()
        val bottom = main.f_main!!.requireView().findViewById<LinearLayout>(R.id.adbottom)
        // The Google banner goes into the bottom strip, on F_main and again on F_play.
        assertTrue(bottom.getChildAt(0) is com.google.android.gms.ads.AdView)
        main.f_main!!.requireView().findViewById<Button>(R.id.playaibt).performClick()
        idleUntil { main.f_play?.playing == true }
        // The Google AdView in this build reports every load as failed. After 300 ms of looper
        // time the play screen has hidden the Google top box and shows the Facebook one.
        idleFor(300)
        val play = main.f_play!!.requireView()
        assertTrue(play.findViewById<LinearLayout>(R.id.adbottom).getChildAt(0) is com.google.android.gms.ads.AdView)
        assertEquals(View.GONE, play.findViewById<View>(R.id.topbnadmobbox).visibility)
        assertTrue(play.findViewById<LinearLayout>(R.id.topbnfbbox).let { it.isShown && it.getChildAt(0) is com.facebook.ads.AdView })
    }
}
