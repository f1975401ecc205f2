package mivavex.game.hos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MainTest : Robo() {
    @Test fun startShowsF_mainAndKeepsNewAuid() {
        start()
        assertTrue(main.curfragment is F_main)
        assertTrue(idleUntil { prefs().getString("auid", "") != "" })
        assertEquals(main.auid, prefs().getString("auid", ""))
        assertTrue(server.players.containsKey(main.auid))
        idleUntil { texts().contains("Today's top score") }
        println(texts())
    }
}
