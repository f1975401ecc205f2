/*
 * Plays F_play end to end: it opens the screen from F_main and loads positions through the
 * screen's load button. Moves are made by touch-then-tap or by drag and drop, then the board,
 * messages, score, server calls and saved state are checked. Boards are written as 32-digit
 * strings, one digit per square, with 3 and 4 for supers. These strings are turned into board keys
 * by HosCore's own encoder, so the test and the app agree on the key format. The computer's reply
 * is awaited with computerMoved, which moves the looper clock ahead and then waits for player 1's
 * turn to return.
 */
package mivavex.game.hos

import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlayTest : Robo() {
    /**
     * Looked up on each use, so it always refers to Main's current F_play.
     */
    val play get() = main.f_play!!
    val core get() = play.hoscore

    /** Board from 32 digits, one a square: player, plus 2 when super. */
    fun key(squares: String) = core.boardkey_encode(List(32) {
        // A digit above 2 drops by 2 and sets the super flag, so '3' gives a super of player 1 and
        // '0' an empty square.
        HosCore.BoardItem(squares[it] - '0' - (if (squares[it] > '2') 2 else 0), squares[it] > '2')
    })

    /**
     * Applies key's digit rule in reverse to the game's board, so comparing with board() strings
     * checks every square.
     */
    fun squares() = (0 until 32).joinToString("") { (core.board[it].player + if (core.board[it].issuper) 2 else 0).toString() }
    /**
     * Puts each piece's digit on an all-empty board; for example board(9 to 1) has '1' at index 9
     * and '0' everywhere else.
     */
    fun board(vararg pieces: Pair<Int, Int>) = CharArray(32) { '0' }.also { for ((i, p) in pieces) it[i] = '0' + p }.concatToString()

    fun button(id: Int) = play.requireView().findViewById<Button>(id)
    fun msg() = play.requireView().findViewById<TextView>(R.id.msgbox).text.toString()

    /** Opens F_play from F_main's button; a given game is then loaded through the test tool. */
    fun playFrom(bt: Int, squares: String? = null, turn: Int = 1) {
        main.f_main!!.requireView().findViewById<Button>(bt).performClick()
        assertTrue(idleUntil { main.f_play?.playing == true && main.f_play!!.isResumed })
        // In AI mode the computer may move first, so the test lets that move finish before loading
        // a position.
        if (core.mode == 1) computerMoved()
        if (squares != null) load(squares, turn)
    }

    fun load(squares: String, turn: Int = 1) {
        // Stores the position as the saved play state that the load button reads; commit makes
        // sure it is written before the click.
        prefs().edit().putString("playstate", JSONObject().put("board", key(squares)).put("turn", turn).toString()).commit()
        button(R.id.loadbt).performClick()
    }

    /**
     * Sends only a DOWN event, which selects the piece; tap then chooses the target square.
     */
    fun touch(i: Int) { play.itemboxlist[i].item?.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)) }
    fun tap(i: Int) = play.itemboxlist[i].performClick()
    /** Touches the piece, then drags it over the board and drops it on the square, as the framework does. */
    fun drop(from: Int, to: Int) {
        val piece = play.itemboxlist[from].item!!
        val box = play.itemboxlist[to]
        touch(from)
        // The drop lands at the centre of the target box in boardbox coordinates, and the piece
        // view travels as the event's local state.
        for ((action, x, y) in listOf(Triple(DragEvent.ACTION_DRAG_STARTED, 0f, 0f),
                Triple(DragEvent.ACTION_DROP, box.x + box.width / 2, box.y + box.height / 2), Triple(DragEvent.ACTION_DRAG_ENDED, 0f, 0f)))
            play.boardbox.dispatchDragEvent(DragEvent.obtain(action, x, y, 0f, 0f, 0, piece, null, null, null, null, false))
    }
    /**
     * Moves the looper clock 2.1 s ahead so a delayed move falls due, then waits until it is
     * player 1's turn; the result tells whether that happened within 10 s.
     */
    fun computerMoved() = idleFor(2100).let { idleUntil { core.turn == 1 } }

    @Test fun computerGameTakesLegalMovesAndAnswersFromTheServer() {
        start()
        playFrom(R.id.playaibt)
        // Who starts is not fixed, so only the range is checked.
        assertTrue(core.turn in 1..2)
        val start = board(0 to 2, 1 to 2, 2 to 2, 3 to 2, 4 to 2, 5 to 2, 6 to 2, 7 to 2,
            24 to 1, 25 to 1, 26 to 1, 27 to 1, 28 to 1, 29 to 1, 30 to 1, 31 to 1)
        load(start)
        assertEquals("Your turn", msg())
        // Each of these is refused: 5 is the opponent's piece, 24 cannot reach 16, and 28's step
        // to 24 is occupied. The board and the turn stay unchanged.
        touch(5); tap(9)
        touch(24); tap(16)
        touch(28); tap(24)
        assertEquals(start, squares())
        assertEquals(1, core.turn)
        // Drag and drop moves a piece the same way as touch and tap: 25 goes to 21 and the turn
        // passes to the AI.
        drop(25, 21)
        assertEquals(start.replaceRange(21, 22, "1").replaceRange(25, 26, "0"), squares())
        assertEquals(2, core.turn)
        assertEquals("AI's turn", msg())
        // Key of the position the AI will be asked about, which must appear in the request sent to
        // the server.
        val asked = key(squares())
        assertTrue(computerMoved())
        assertTrue(server.received.any { it.startsWith("/botwalk.player2.ajax.php?key=$asked") })
        assertEquals(2, core.walkhist.last().player)
        assertEquals("Your turn", msg())
    }

    @Test fun computerMoveFallsBackToTheLocalBotWhenTheServerAnswerIsUnusable() {
        start()
        playFrom(R.id.playaibt, board(0 to 2, 1 to 2, 28 to 1))
        // With the request to port 1 failing, the AI's move must still come, from the local bot.
        AppVal.host = "http://127.0.0.1:1"
        touch(28); tap(24)
        assertTrue(computerMoved())
        assertEquals(2, core.walkhist.last().player)
        val odd = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // This server answers with ok: and a walk of "none", which names no move.
        odd.createContext("/") { ex -> "ok:{\"walk\":\"none\"}".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.use { o -> o.write(it) } } }
        odd.start()
        AppVal.host = "http://127.0.0.1:${odd.address.port}"
        val moves = core.walkhist.size
        touch(24); tap(20)
        assertTrue(computerMoved())
        odd.stop(0)
        // One player move and one AI move were added, and the last one is player 2's.
        assertEquals(listOf(2, moves + 2), listOf(core.walkhist.last().player, core.walkhist.size))
    }

    @Test fun captureIsCompulsoryChainsKeepThePieceAndScore() {
        start()
        playFrom(R.id.playaibt, board(25 to 1, 27 to 1, 21 to 2, 13 to 2, 0 to 2))
        // 27 has no capture while 25 does, so the plain move from 27 to 23 is refused.
        touch(27); tap(23)
        assertEquals(board(25 to 1, 27 to 1, 21 to 2, 13 to 2, 0 to 2), squares())
        // 25 takes 21 and lands on 16. The chain lock keeps the turn with player 1, and the first
        // capture adds 100, also shown as a floating +100.
        touch(25); tap(16)
        assertEquals(board(16 to 1, 27 to 1, 13 to 2, 0 to 2), squares())
        assertEquals(1, core.turn)
        assertEquals(listOf(16), core.turn_walklocklist)
        assertEquals("100", play.scoretext.text.toString())
        assertTrue(texts(play.boardbox).contains("+100"))
        // 16 takes 13 onto 9, which ends the chain and passes the turn.
        tap(9)
        assertEquals(board(9 to 1, 27 to 1, 0 to 2), squares())
        assertEquals(2, core.turn)
        idleFor(400)
        assertEquals("400", play.scoretext.text.toString())
    }

    @Test fun winningCapturePromotesEndsTheGameSubmitsTheScoreAndCongratulatesANewRank() {
        prefs().edit().putString("name", "Ann").commit()
        start()
        playFrom(R.id.playaibt, board(9 to 1, 5 to 2))
        // Taking 5 removes player 2's last piece and promotes on 0, in the game and on the piece
        // view, and the game ends at once.
        touch(9); tap(0)
        assertTrue(core.board[0].issuper)
        assertTrue(play.itemboxlist[0].item!!.issuper)
        assertEquals("You win!", msg())
        assertFalse(play.playing)
        assertTrue(button(R.id.playbt).isShown)
        assertTrue(idleUntil { server.players[main.auid]?.games?.size == 1 })
        assertEquals(400, server.players[main.auid]!!.games[0].scoreup)
        // The popup naming rank 1 for today appears after 1.1 s of looper time.
        idleFor(1100)
        assertEquals("Congratulations! You are number 1 today!", play.popx.msgtext!!.text.toString())
        assertTrue(play.popx.msgbox!!.isShown)
    }

    @Test fun lossWithNoNameAsksForItSendsItWithTheScoreAndPlaysAgainAfterTheAd() {
        start()
        // Loaded with the AI to move; its capture of 13 leaves player 1 with no pieces.
        playFrom(R.id.playaibt, board(13 to 1, 9 to 2), 2)
        idleFor(2100)
        assertTrue(idleUntil { !play.playing })
        assertEquals("AI wins!", msg())
        // With no saved name, the loss asks for one. Play sends the name together with the -200
        // result, and a new AI game then starts from the full 16-piece position.
        assertTrue(play.namebox.isShown)
        play.nametext.setText("Cat")
        button(R.id.playbt).performClick()
        assertTrue(idleUntil { server.players[main.auid]?.name == "Cat" })
        assertEquals(-200, server.players[main.auid]!!.games[0].scoreup)
        assertEquals("Cat", main.name)
        assertEquals(-1, main.lastresult)
        assertTrue(idleUntil { main.curfragment == play && play.playing })
        assertEquals(1, core.mode)
        assertFalse(play.namebox.isShown)
        assertEquals(16, core.board.count { it.player != 0 })
    }

    @Test fun longGamePostsItsMoves() {
        start()
        playFrom(R.id.play2bt, board(31 to 3, 9 to 1, 14 to 1, 0 to 4))
        // Four rounds shuttle both supers back and forth, sixteen moves, before the finish.
        repeat(4) { touch(31); tap(27); touch(0); tap(4); touch(27); tap(31); touch(4); tap(0) }
        // Moving to 5 puts player 2's super where plain 9 can take it onto 0, which ends the game.
        touch(31); tap(27); touch(0); tap(5)
        tap(0)
        assertEquals("Player 1 wins!", msg())
        assertTrue(idleUntil { server.walkhists.size == 1 })
        val sent = server.walkhists[0]
        // Mode 2 is the friend game, and result 1 records player 1's win.
        assertEquals(listOf("2", "1"), listOf(sent["mode"], sent["result"]))
        // Each move is written as the moving piece's digit (3 for player 1's super), a colon, and
        // from>to. A capture adds e and the taken square, as in 9>0e5.
        assertTrue(sent["walkhist"]!!.startsWith("3:31>27,4:0>4,3:27>31,4:4>0,"))
        assertTrue(sent["walkhist"]!!.endsWith(",3:31>27,4:0>5,1:9>0e5"))
    }

    @Test fun friendGameAlternatesAndNamesTheWinner() {
        start()
        playFrom(R.id.play2bt, board(24 to 1, 5 to 2, 6 to 2))
        assertEquals("Player 1's turn", msg())
        touch(24); tap(20)
        assertEquals("Player 2's turn", msg())
        assertEquals(2, core.turn)
        touch(5); tap(8)
        assertEquals("Player 1's turn", msg())
        // load changes the position but keeps the friend mode.
        load(board(9 to 1, 5 to 2))
        touch(9); tap(0)
        assertEquals("Player 1 wins!", msg())
        // Ending a friend game sends no user-set request.
        assertTrue(server.received.none { it.startsWith("/app-user-set") })
    }

    @Test fun backMidGameAsksToQuitAndAfterAGameReturns() {
        start()
        playFrom(R.id.play2bt)
        // Mid-game, back opens the quit popup instead of leaving; the screen's back button does
        // the same.
        main.onBackPressed()
        val popup = play.popx.boxlist.last()
        assertTrue(popup.isShown)
        find(play.requireView(), Button::class.java, "Resume play")!!.performClick()
        assertFalse(popup.isShown)
        assertTrue(main.curfragment is F_play)
        button(R.id.backbt).performClick()
        assertTrue(popup.isShown)
        find(play.requireView(), Button::class.java, "Quit")!!.performClick()
        idleUntil { main.curfragment is F_main && main.f_main!!.isResumed }

        playFrom(R.id.play2bt, board(9 to 1, 5 to 2))
        // Once this game is over, back leaves at once, even after a pause and resume.
        touch(9); tap(0)
        controller.pause().resume()
        main.onBackPressed()
        assertTrue(idleUntil { main.curfragment is F_main && main.f_main!!.isResumed })
        idleFor(300)
    }

    @Test fun unfinishedGameIsKeptAndAFinishedOneRemoved() {
        start()
        // In the friend game, the capture from 25 over 21 has no follow-up, so the turn passes to
        // player 2.
        playFrom(R.id.play2bt, board(24 to 1, 25 to 1, 21 to 2, 5 to 2), 1)
        touch(25); tap(16)
        val kept = squares()
        // Quitting an unfinished game saves its board, turn and score in playstate.
        main.onBackPressed()
        find(play.requireView(), Button::class.java, "Quit")!!.performClick()
        assertTrue(idleUntil { main.curfragment is F_main && main.f_main!!.isResumed })
        val state = JSONObject(prefs().getString("playstate", "")!!)
        assertEquals(key(kept), state.getString("board"))
        assertEquals(100, state.getInt("score"))
        // Opening the friend game again restores the board, turn, score and piece views from that
        // save.
        playFrom(R.id.play2bt)
        assertEquals(kept, squares())
        assertEquals(2, core.turn)
        assertEquals("100", play.scoretext.text.toString())
        assertEquals(kept, play.itemboxlist.joinToString("") { (it.item?.player ?: 0).toString() })
        load(board(9 to 1, 5 to 2))
        touch(9); tap(0)
        // Finishing a game deletes the saved state.
        assertNull(prefs().getString("playstate", null))
    }

    @Test fun testToolHandlersWork() {
        prefs().edit().putString("name", "Ann").commit()
        start()
        playFrom(R.id.playaibt, board(9 to 1, 5 to 2, 6 to 2))
        touch(9); tap(0)
        assertTrue(computerMoved())
        assertNotEquals(board(0 to 3, 6 to 2), squares())
        // Undo goes back past the AI's reply to the point before the player's move, restoring the
        // unpromoted piece on 9 and the captured piece on 5.
        button(R.id.undobt).performClick()
        assertEquals(board(9 to 1, 5 to 2, 6 to 2), squares())
        assertEquals(1, core.turn)
        assertFalse(play.itemboxlist[9].item!!.issuper)
        assertEquals(2, play.itemboxlist[5].item!!.player)

        button(R.id.savebt).performClick()
        assertEquals(key(board(9 to 1, 5 to 2, 6 to 2)), JSONObject(prefs().getString("playstate", "")!!).getString("board"))
        button(R.id.removebt).performClick()
        assertNull(prefs().getString("playstate", null))

        // Switching mode starts a fresh 16-piece game with the new mode's title.
        button(R.id.mode2bt).performClick()
        assertEquals(2, core.mode)
        assertEquals("Play with friend", play.title2.text.toString())
        assertEquals("Player ${core.turn}'s turn", msg())
        assertEquals(16, core.board.count { it.player != 0 })
        button(R.id.mode1bt).performClick()
        assertEquals("Play with AI", play.title2.text.toString())
        assertEquals(1, core.mode)

        // youwin ends the game as a win, and rmname clears the name in Main and stores an empty
        // string in its place.
        button(R.id.youwinbt).performClick()
        assertEquals("You win!", msg())
        button(R.id.rmnamebt).performClick()
        assertEquals("", main.name)
        assertEquals("", prefs().getString("name", null))
    }
}
