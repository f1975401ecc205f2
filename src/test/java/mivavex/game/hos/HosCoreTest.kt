/*
 * Exercises HosCore's rules on a 32-square board numbered 0 to 31. The moves below step four
 * squares per row, with player 1 heading toward square 0 and player 2 toward 28–31. Each test
 * writes a position straight into core.board through set, which also sets whose turn it is. It
 * then reads back the walk lists, walk results, winner, draw, key and bot functions. JUnit builds
 * a new instance per test, so each test gets its own HosCore.
 */
package mivavex.game.hos

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HosCoreTest {
    val core = HosCore()

    /** Sets the game's own board: each pair is a square and its digit (player, plus 2 when super). */
    fun set(vararg pieces: Pair<Int, Int>, turn: Int = 1): List<HosCore.BoardItem> {
        // Clears every square first, so pieces from an earlier set call in the same test never
        // linger.
        core.board.forEach { it.setempty() }
        // For instance, 0 to 3 puts a super of player 1 on square 0, and 14 to 2 puts a plain
        // piece of player 2 on 14.
        for ((i, d) in pieces) core.board[i].set(if (d > 2) d - 2 else d, d > 2)
        core.turn = turn
        return core.board
    }

    /**
     * Pairs each target square with the square it jumps, as in 16 to 21 for the capture from 25.
     */
    fun tos(from: Int) = core.getwalktolist(core.board, from).map { it.to to it.eat }

    @Test fun captureIsCompulsoryAndChainsLockThePiece() {
        // Only 25 has a capture (over 21 onto 16), so 27 is left out of the walkable list and 25
        // is locked as the piece to move.
        val board = set(25 to 1, 27 to 1, 21 to 2, 13 to 2)
        assertEquals(listOf(25), core.turn_walkableindexlist)
        assertEquals(listOf(25), core.turn_walklocklist)
        assertEquals(listOf(16 to 21), tos(25))
        // After the capture the lock moves to the landing square, and the only walk offered is the
        // follow-up capture from 16 over 13 onto 9.
        val hist = core.walk(board, 25, 16)
        assertEquals(21, hist.eat)
        assertEquals(0, board[21].player)
        assertEquals(listOf(16), core.turn_walklocklist)
        assertEquals(listOf(9 to 13), core.turn_walkablelist.single().walktolist.map { it.to to it.eat })
        core.walk(board, 16, 9)
        assertTrue(core.turn_walklocklist.isEmpty())
        assertEquals(2, core.walkhist.size)
        // The chain is over and the turn has passed to player 2, so moving player 1's piece is
        // refused with to = -1 and the board is left as it was.
        assertEquals(-1, core.walk(board, 9, 10).to)
        assertEquals(1, board[9].player)
    }

    @Test fun promotionEndsTheChain() {
        val board = set(9 to 1, 5 to 2, 14 to 2)
        // Capturing 5 lands on square 0 and promotes. The new super could still take 14 (landing
        // on 18), yet the lock list is empty, so promotion closes the turn.
        val hist = core.walk(board, 9, 0)
        assertTrue(hist.gosuper)
        assertTrue(board[0].issuper)
        assertTrue(core.turn_walklocklist.isEmpty())
        assertEquals(listOf(18 to 14), tos(0))
        set(20 to 2, 31 to 1, turn = 2)
        // Player 2 promotes on 28–31: the step to 24 does not promote, the step to 28 does.
        assertTrue(core.walk(core.board, 20, 24).gosuper.not())
        assertTrue(core.walk(core.board, 24, 28).gosuper)
    }

    @Test fun superPieceSlidesAndCapturesLandingRightBehind() {
        set(0 to 3)
        // An unblocked super slides the whole long diagonal from 5 to 27, and one step along the
        // other diagonal, to 4.
        assertEquals(listOf(5, 9, 14, 18, 23, 27, 4), tos(0).map { it.first })
        set(0 to 3, 14 to 2)
        // With an enemy on 14 the capture is compulsory, and the only landing is 18, right behind
        // it.
        assertEquals(listOf(18 to 14), tos(0))
        set(0 to 3, 14 to 2, 18 to 2)
        // Two enemies in a row cannot be jumped, so the slide stops at 9 and no capture is
        // offered.
        assertEquals(listOf(5, 9, 4), tos(0).map { it.first })
        set(0 to 3, 9 to 1, 14 to 2)
        // An own piece on 9 stops the slide at 5.
        assertEquals(listOf(5, 4), tos(0).map { it.first })
    }

    @Test fun winnerAndDrawRules() {
        // The side left without pieces loses, whichever side is to move.
        assertEquals(1, core.getwinner(set(9 to 1), 2))
        assertEquals(2, core.getwinner(set(9 to 2), 1))
        assertEquals(-1, core.getwinner(set(9 to 1, 0 to 2), 1))
        // Player 1's only piece, on 0, has no walk, so player 2 wins.
        assertEquals(2, core.getwinner(set(0 to 1, 4 to 2, 5 to 2, 9 to 2), 1))
        // Two lone supers on 0 and 7 are a draw, which getwinner reports as 0. With the opponent
        // on 27, on square 0's long diagonal, play goes on (-1). A plain piece against a super is
        // no draw.
        assertTrue(core.isdraw(set(0 to 3, 7 to 4)))
        assertEquals(0, core.getwinner(core.board, 1))
        assertFalse(core.isdraw(set(0 to 3, 27 to 4)))
        assertEquals(-1, core.getwinner(core.board, 1))
        assertFalse(core.isdraw(set(0 to 1, 7 to 4)))
    }

    @Test fun boardkeyRoundTripAndFlip() {
        core.reset()
        assertEquals("h2p0h1", core.boardkey_encode(core.board))
        val board = set(0 to 3, 1 to 4, 2 to 4, 31 to 1)
        val key = core.boardkey_encode(board)
        assertEquals("3b4B01", key)
        val back = List(32) { HosCore.BoardItem(1) }
        // back starts filled with player 1, so the round trip must itself restore every empty
        // square and every super flag.
        core.boardkey_decode(key, back)
        assertEquals(board.map { it.player to it.issuper }, back.map { it.player to it.issuper })
        // A short key still decodes: here the first three squares get player 2 and the fourth is
        // left empty.
        core.boardkey_decode("c2", back)
        assertEquals(listOf(2, 2, 2, 0), back.take(4).map { it.player })
        // flip mirrors square i to 31 - i, swaps the players and keeps the super flag, so player
        // 1's plain piece on 31 becomes player 2's on 0.
        val flipped = core.flip(board)
        assertEquals(2 to false, flipped[0].let { it.player to it.issuper })
        assertEquals(2 to true, flipped[31].let { it.player to it.issuper })
        assertEquals(1 to true, flipped[30].let { it.player to it.issuper })
    }

    @Test fun willEatAndDistanceToSuper() {
        val board = set(25 to 1, 21 to 2, 13 to 2)
        // Counts what a player can take in one chain: 21 and then 13 gives 2, and naming 13 as
        // already eaten leaves 1.
        assertEquals(2, core.will_eat(board, 1))
        assertEquals(1, core.will_eat(board, 1, eaten = 13))
        assertEquals(1, core.will_eat(board, 2))
        // Square 13 is three rows from promotion and a piece on row 0 reads 0. The result is -1
        // when an enemy piece stands on 9 or an enemy super sits on 31.
        assertEquals(3, core.distance_to_super(set(13 to 1), 13))
        assertEquals(0, core.distance_to_super(set(2 to 1), 2))
        assertEquals(-1, core.distance_to_super(set(13 to 1, 9 to 2), 13))
        assertEquals(-1, core.distance_to_super(set(13 to 1, 31 to 4), 13))
    }

    @Test fun botwalkTakesTheCaptureOrThePromotion() {
        val board = set(9 to 2, 13 to 1, 1 to 2, 30 to 1, turn = 2)
        // botwalk picks player 2's compulsory capture from 9 over 13 onto 16 and only returns it:
        // walkhist stays empty and 13 is still occupied.
        val walk = core.botwalk(board, 2)!!
        assertEquals(Triple(9, 16, 13), Triple(walk.from, walk.to, walk.eat))
        assertTrue(core.walkhist.isEmpty())
        assertEquals(1, board[13].player)
        // With no capture on the board, the bot moves the piece on 24, whose next step reaches
        // promotion square 28.
        val promote = core.botwalk(set(20 to 1, 24 to 2, 1 to 2, turn = 2), 2)!!
        assertEquals(24, promote.from)
        // botwalk returns null when the side to move has no walk at all.
        assertEquals(null, core.botwalk(set(0 to 1, 4 to 2, 5 to 2, 9 to 2), 1))
    }
}
