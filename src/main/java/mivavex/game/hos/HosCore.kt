/*
 * Runs a draughts-style game on the 32 playable squares of an 8x8 board, and keeps the live board,
 * the player to move and a move history, along with a move-scoring bot. Setting turn builds that
 * player's legal-move lists through getwalkablelist, which calls getwalktolist for each square
 * using the steplist diagonals and the directionlist forward directions, with captures taking
 * priority. walk checks a requested move against the same rules and applies it. On the live board
 * only, it also records history and narrows the lists to one piece when that piece can keep
 * capturing. botwalk plays every candidate on board_clone copies and scores them with will_eat,
 * items_will_to_super, distance_to_super and getwinner, while boardkey_encode and boardkey_decode
 * turn a board into a short run-length string and back.
 */
package mivavex.game.hos

import android.util.Log
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random

class HosCore {

    /**
     * One square's content: player is 0 for empty or 1/2 for the owner, and issuper marks a
     * promoted piece that may travel any distance along a diagonal. Items are mutated in place
     * and, not being a data class, compare by identity, which walk relies on to tell the live
     * board from a copy.
     */
    class BoardItem(
        var player: Int = 0,
        var issuper: Boolean = false
    ) {
        companion object {
            /**
             * Copies both fields into a new item, so later changes to the copy never reach the
             * source square; board_clone builds on this.
             */
            fun from(item: BoardItem): BoardItem {
                return BoardItem(item.player, item.issuper)
            }
        }

        init {
            // Only construction clamps an out-of-range player to 0; set and setfromitem store
            // whatever they are given.
            if (player < 0 || player > 2) this.player = 0
        }

        fun set(player: Int, issuper: Boolean) {
            this.player = player
            this.issuper = issuper
        }

        fun setfromitem(item: BoardItem) {
            this.player = item.player
            this.issuper = item.issuper
        }

        fun setempty() {
            this.player = 0
            this.issuper = false
        }

        /**
         * Moves this piece onto box and empties this square, returning true. It returns false when
         * box is the same object, this square is empty or box is occupied. No capture, promotion
         * or legality check is made here.
         */
        fun movetobox(box: BoardItem): Boolean {

            if (box != this && this.player != 0 && box.player == 0) {

                box.setfromitem(this)
                this.setempty()

                return true
            }

            return false
        }
    }

    /**
     * One destination for a piece: to is the landing square and eat is the square of the captured
     * piece, or -1 for a plain move.
     */
    data class BoardWalkTo(
        var to: Int,
        var eat: Int = -1
    )

    /**
     * A candidate move for botwalk; score starts at 0 and each heuristic raises or lowers it.
     */
    data class BoardBotWalk(
        var from: Int,
        var to: Int,
        var eat: Int = -1,
        var score: Int = 0
    )

    /**
     * A movable piece's square and all its destinations; getwalktolist lists captures only when
     * any exist, so either every entry captures or none does.
     */
    data class BoardWalkAble(
        var from: Int,
        var walktolist: List<BoardWalkTo>
    )

    /**
     * Record of one walk call. player and issuper describe the mover before promotion, and to
     * stays -1 when the move was rejected. eatsuper tells whether the captured piece was promoted,
     * and gosuper whether this move promoted the mover.
     */
    data class BoardWalkHist(
        var player: Int = 0,
        var issuper: Boolean = false,
        var from: Int = -1,
        var to: Int = -1,
        var eat: Int = -1,
        var eatsuper: Boolean = false,
        var gosuper: Boolean = false
    )

    // for every square, the squares along its four diagonal directions, nearest first
    val steplist = listOf(
        listOf(listOf(), listOf(), listOf(5, 9, 14, 18, 23, 27), listOf(4)),
        listOf(listOf(), listOf(), listOf(6, 10, 15, 19), listOf(5, 8, 12)),
        listOf(listOf(), listOf(), listOf(7, 11), listOf(6, 9, 13, 16, 20)),
        listOf(listOf(), listOf(), listOf(), listOf(7, 10, 14, 17, 21, 24, 28)),
        listOf(listOf(), listOf(0), listOf(8, 13, 17, 22, 26, 31), listOf()),
        listOf(listOf(0), listOf(1), listOf(9, 14, 18, 23, 27), listOf(8, 12)),
        listOf(listOf(1), listOf(2), listOf(10, 15, 19), listOf(9, 13, 16, 20)),
        listOf(listOf(2), listOf(3), listOf(11), listOf(10, 14, 17, 21, 24, 28)),
        listOf(listOf(4), listOf(5, 1), listOf(13, 17, 22, 26, 31), listOf(12)),
        listOf(listOf(5, 0), listOf(6, 2), listOf(14, 18, 23, 27), listOf(13, 16, 20)),
        listOf(listOf(6, 1), listOf(7, 3), listOf(15, 19), listOf(14, 17, 21, 24, 28)),
        listOf(listOf(7, 2), listOf(), listOf(), listOf(15, 18, 22, 25, 29)),
        listOf(listOf(), listOf(8, 5, 1), listOf(16, 21, 25, 30), listOf()),
        listOf(listOf(8, 4), listOf(9, 6, 2), listOf(17, 22, 26, 31), listOf(16, 20)),
        listOf(listOf(9, 5, 0), listOf(10, 7, 3), listOf(18, 23, 27), listOf(17, 21, 24, 28)),
        listOf(listOf(10, 6, 1), listOf(11), listOf(19), listOf(18, 22, 25, 29)),
        listOf(listOf(12), listOf(13, 9, 6, 2), listOf(21, 25, 30), listOf(20)),
        listOf(listOf(13, 8, 4), listOf(14, 10, 7, 3), listOf(22, 26, 31), listOf(21, 24, 28)),
        listOf(listOf(14, 9, 5, 0), listOf(15, 11), listOf(23, 27), listOf(22, 25, 29)),
        listOf(listOf(15, 10, 6, 1), listOf(), listOf(), listOf(23, 26, 30)),
        listOf(listOf(), listOf(16, 13, 9, 6, 2), listOf(24, 29), listOf()),
        listOf(listOf(16, 12), listOf(17, 14, 10, 7, 3), listOf(25, 30), listOf(24, 28)),
        listOf(listOf(17, 13, 8, 4), listOf(18, 15, 11), listOf(26, 31), listOf(25, 29)),
        listOf(listOf(18, 14, 9, 5, 0), listOf(19), listOf(27), listOf(26, 30)),
        listOf(listOf(20), listOf(21, 17, 14, 10, 7, 3), listOf(29), listOf(28)),
        listOf(listOf(21, 16, 12), listOf(22, 18, 15, 11), listOf(30), listOf(29)),
        listOf(listOf(22, 17, 13, 8, 4), listOf(23, 19), listOf(31), listOf(30)),
        listOf(listOf(23, 18, 14, 9, 5, 0), listOf(), listOf(), listOf(31)),
        listOf(listOf(), listOf(24, 21, 17, 14, 10, 7, 3), listOf(), listOf()),
        listOf(listOf(24, 20), listOf(25, 22, 18, 15, 11), listOf(), listOf()),
        listOf(listOf(25, 21, 16, 12), listOf(26, 23, 19), listOf(), listOf()),
        listOf(listOf(26, 22, 17, 13, 8, 4), listOf(27), listOf(), listOf())
    )

    /**
     * Forward directions per player as indexes into a steplist entry. Directions 0 and 1 lead
     * toward lower square numbers (player 1, promoted on 0..3), and 2 and 3 lead toward higher
     * ones (player 2, promoted on 28..31). Any other key gives null, so the ?.forEach calls below
     * do nothing for player 0.
     */
    val directionlist = mapOf(
        1 to listOf(0, 1),
        2 to listOf(2, 3)
    )

    /**
     * The live board: 32 items stored row by row, four per row, so square/4 is the row. The
     * read-only list keeps the same items, which are only mutated, so the identity check in walk
     * keeps matching it.
     */
    val board = List(32) { BoardItem() }

    var mode = 0

    // turn = player
    // 0=nobody, 1=player1, 2=player2
    var turn: Int = 0
        set(t) {
            // Values outside 0..2 are ignored, leaving turn and every list unchanged.
            if (t < 0 || t > 2) return

            field = t

            // Cleared first because the loop below only appends to it; without this, a landing
            // square left over from walk's capture chain would survive.
            turn_walklocklist.clear()

            // For turn 0, getwalkablelist returns an empty list, so all three lists become empty.
            turn_walkablelist = getwalkablelist(board, field)

            turn_walkableindexlist = turn_walkablelist.map { wb -> wb.from }

            Log.i(this::class.simpleName, "set turn: $t: // turn_walkableindexlist = $turn_walkableindexlist")

            // Marks each piece whose first destination is a capture. getwalkablelist returns only
            // capturing pieces whenever one exists, so the lock list ends up holding either every
            // movable piece or none.
            turn_walkablelist.forEach { wb ->
                if (wb.walktolist.size <= 0 || wb.walktolist[0].eat <= -1) return@forEach

                turn_walklocklist += wb.from
            }
        }
    var turn_walkablelist: List<BoardWalkAble> = listOf()        // auto switch when set(turn) // updated by getwalkablelist(board, turn)
    var turn_walkableindexlist: List<Int> = listOf()        // auto switch when set(turn) // updated by getwalkablelist(board, turn)
    var turn_walklocklist = arrayListOf<Int>()        // auto switch when set(turn) // updated by getwalkablelist(board, turn)
    /**
     * Moves applied to the live board, oldest first; only walk appends, and only for this.board,
     * while reset clears it.
     */
    var walkhist = arrayListOf<BoardWalkHist>()

    /**
     * Placed after all property initializers, so the turn setter reached through reset finds the
     * lists already created.
     */
    init {
        reset()
    }

    /**
     * Makes fresh items for every square, so moves simulated on the result leave the given board,
     * walkhist and the turn lists alone.
     */
    fun board_clone(board: List<BoardItem>): List<BoardItem> {
        return board.map { bi ->
            BoardItem.from(bi)
        }
    }

    /**
     * Puts player 1 on squares 24..31, empties 8..23 and puts player 2 on 0..7, with nothing
     * promoted, then clears the lock list and history.
     */
    fun reset() {
        for (i in board.size-1 downTo 24) {
            board[i].set(1, false)
        }

        for (i in 23 downTo 8) {
            board[i].set(0, false)
        }

        for (i in 7 downTo 0) {
            board[i].set(2, false)
        }

        turn_walklocklist.clear()
        walkhist.clear()

        // Goes through the setter, which empties the three turn lists because player 0 has no
        // moves.
        this.turn = 0
    }

    /**
     * Logs eight lines of four player digits. Alternate lines are shifted by three spaces so
     * squares fall on alternating columns. i is bumped before each row, so the first row counts as
     * even and starts indented.
     */
    fun showlogboard(board: List<BoardItem>) {

        var txt = ""
        var i = 1
        for (j in 0 until 32) {
            if (j%4 == 0) {
                i ++
                txt += "\n"
            }

            if (i%2 == 0) txt += "   "
            txt += " ${board[j].player} "
            if (i%2 == 1) txt += "   "
        }
        txt += "\n"

        Log.i(this::class.simpleName, " showlogboard $txt")
    }

    /**
     * True only when both squares are occupied and owned by different players; an empty square on
     * either side gives false.
     */
    fun isdiff(board: List<BoardItem>, i: Int, j: Int): Boolean {
        return board[i].player > 0 && board[j].player > 0 && board[i].player != board[j].player
    }

    /**
     * Same occupancy rule as isdiff, but requires the same owner.
     */
    fun issame(board: List<BoardItem>, i: Int, j: Int): Boolean {
        return board[i].player > 0 && board[j].player > 0 && board[i].player == board[j].player
    }

    /**
     * Tries to move the piece on from to the square to, under that piece's own capture and move
     * rules, and returns what happened. A rejected move leaves the board untouched and returns a
     * record whose to is -1. Fields filled before the failing check (from, player, issuper) may
     * still be set.
     */
    fun walk(board: List<BoardItem>, from: Int, to: Int): BoardWalkHist {
        val walkhist = BoardWalkHist()

        if (from < 0 || from >= board.size) return walkhist

        val fromitem = board[from]

        walkhist.from = from
        walkhist.player = fromitem.player
        walkhist.issuper = fromitem.issuper

        if (to < 0 || to >= board.size) return walkhist

        val toitem = board[to]

        // The mover must belong to player 1 or 2 and the target must be empty.
        if (fromitem.player < 1 || fromitem.player > 2 || toitem.player != 0) return walkhist

        // The target must appear in the piece's own list, so a piece that can capture cannot make
        // a plain move. Whether another piece of the same side could capture is not checked here;
        // that rule lives in getwalkablelist and the turn lists.
        for (walkto in getwalktolist(board, from)) {
            if (walkto.to != to) continue
            walkhist.to = walkto.to
            walkhist.eat = walkto.eat
            break
        }

        if (walkhist.to < 0) return walkhist

        // The mover's promotion status travels with it. The captured square is cleared only after
        // its issuper has been saved into eatsuper.
        toitem.setfromitem(fromitem)
        fromitem.setempty()

        if (walkhist.eat > -1) {
            walkhist.eatsuper = board[walkhist.eat].issuper
            board[walkhist.eat].setempty()
        }

        // A plain piece reaching its far row is promoted: player 1 on 0..3, player 2 on 28..31. An
        // already promoted mover is left as is, so gosuper stays false.
        if (!toitem.issuper) {
            if (walkhist.to >= 0 && walkhist.to <= 3 && toitem.player == 1) {

                toitem.issuper = true
                walkhist.gosuper = true

            } else if (walkhist.to >= 28 && walkhist.to <= 31 && toitem.player == 2) {

                toitem.issuper = true
                walkhist.gosuper = true

            }
        }

        // List == compares items pairwise and BoardItem compares by identity, so only the live
        // board matches and a board_clone copy never does. Walks on copies therefore change
        // neither history nor the turn lists.
        if (board == this.board) {
            this.walkhist.add(walkhist)

            turn_walklocklist.clear()
            // A capture may continue from the landing square unless it just promoted the piece; a
            // promoting capture ends the chain.
            if (walkhist.eat > -1 && !walkhist.gosuper) {
                val walktolist = getwalktolist(board, walkhist.to, true)

                // With a follow-up capture, the lists shrink to that one piece and its captures.
                // Without one, the lock list stays empty and the other lists keep what the last
                // turn setter stored.
                if (walktolist.size > 0) {
                    turn_walklocklist += walkhist.to

                    turn_walkablelist = arrayListOf(BoardWalkAble(walkhist.to, walktolist))
                    turn_walkableindexlist = listOf(walkhist.to)
                }
            }
        }

        return walkhist
    }

    /**
     * Lists the destinations of the piece on from. Captures are gathered first, and plain moves
     * are added only when there is no capture and eatonly is false. An invalid or empty square
     * gives an empty list.
     */
    fun getwalktolist(board: List<BoardItem>, from: Int, eatonly: Boolean = false): ArrayList<BoardWalkTo> {
        val walktolist = arrayListOf<BoardWalkTo>()

        if (from < 0 || from >= board.size) return walktolist
        val item = board[from]
        if (item.player < 1 || item.player > 2) return walktolist

        // eating moves first
        if (!item.issuper) {
            // A plain piece captures only forward: the adjacent square must hold an opponent and
            // the square beyond it must be empty. Example: player 2 on 9, an opponent on 14 and 18
            // empty give BoardWalkTo(18, 14).
            directionlist[item.player]?.forEach { directionindex ->
                val directioneating = steplist[from][directionindex]
                if (directioneating.size >= 2 && board[directioneating[0]].player > 0 && board[directioneating[0]].player != item.player && board[directioneating[1]].player == 0) walktolist += BoardWalkTo(directioneating[1], directioneating[0])
            }
        } else {
            // A promoted piece scans all four directions. It passes empty squares and stops at its
            // own piece. After one opponent it may land only on the square directly behind, and a
            // second occupied square ends that direction.
            steplist[from].forEach { onedirectionlist ->
                var eating = false
                for (i in 0 until onedirectionlist.size) {
                    if (board[onedirectionlist[i]].player == 0 && !eating) continue
                    if (board[onedirectionlist[i]].player > 0 && board[onedirectionlist[i]].player != item.player && !eating) {
                        eating = true
                        continue
                    }
                    if (board[onedirectionlist[i]].player == 0 && eating) {
                        // Example: a super piece on 0 scans direction 2 as 5, 9, 14 and so on.
                        // With 5 empty, 9 an opponent and 14 empty, this adds BoardWalkTo(14, 9)
                        // and the scan stops, so 18 and beyond are never offered as landings.
                        walktolist += BoardWalkTo(onedirectionlist[i], onedirectionlist[i - 1])
                    }
                    break     // go to next direction
                }
            }
        }

        // plain moves only when nothing can be eaten
        if (walktolist.size <= 0 && !eatonly) {
            if (!item.issuper) {
                // Plain piece: one step into an empty forward neighbour.
                directionlist[item.player]?.forEach { directionindex ->
                    val directioneating = steplist[from][directionindex]
                    if (directioneating.isNotEmpty() && board[directioneating[0]].player == 0) walktolist += BoardWalkTo(directioneating[0])
                }
            } else {
                // Promoted piece: every empty square in each direction up to the first occupied
                // one.
                steplist[from].forEach { onedirectionlist ->
                    for (i in 0 until onedirectionlist.size) {
                        if (board[onedirectionlist[i]].player == 0) walktolist += BoardWalkTo(onedirectionlist[i])
                        else break
                    }
                }
            }
        }

        return walktolist
    }

    /**
     * Returns a new board seen from the other side: item k takes the content of square 31-k, with
     * owners 1 and 2 swapped and issuper kept. The counter i runs down while map walks up, which
     * relies on map visiting items in order.
     */
    fun flip(board: List<BoardItem>): List<BoardItem> {
        var i = board.size - 1
        return board.map {
           BoardItem(if (board[i].player == 1) 2 else if (board[i].player == 2) 1 else 0, board[i--].issuper)
        }
    }

    /**
     * Collects every piece of player that has a destination. If any piece can capture, only the
     * capturing pieces are returned, which enforces the must-capture rule across the whole side. A
     * player outside 1..2 gets an empty list.
     */
    fun getwalkablelist(board: List<BoardItem>, player: Int, eatonly: Boolean = false): List<BoardWalkAble> {
        val walkablelist = arrayListOf<BoardWalkAble>()

        if (player < 1 || player > 2) return walkablelist
        val walkablelist_eat_priority = arrayListOf<BoardWalkAble>()

        for (i in 0 until board.size) {
            if (board[i].player != player) continue

            val walktolist = getwalktolist(board, i, eatonly)

            if (walktolist.size <= 0) continue

            var walkable = BoardWalkAble(i, walktolist)
            walkablelist += walkable
            // Checking only the first entry is enough because getwalktolist returns either only
            // captures or only plain moves.
            if (walktolist[0].eat >= 0) walkablelist_eat_priority += walkable
        }

        return if (walkablelist_eat_priority.size > 0) walkablelist_eat_priority else walkablelist
    }

    /**
     * Counts the squares owned by player; passing 0 counts empty squares.
     */
    fun countfor(board: List<BoardItem>, player: Int): Int {
        var cnt = 0
        board.forEach { boarditem ->
            if (boarditem.player == player) cnt++
        }
        return cnt
    }

    /**
     * Picks a move for player by scoring every candidate on a copy of board, and returns one of
     * the best or null when there is none. A non-empty locklist limits candidates to moves
     * starting on those squares. board itself is not changed.
     */
    fun botwalk(board: List<BoardItem>, player: Int, locklist: List<Int> = listOf()): BoardBotWalk? {

        val nextplayer = if (player == 1) 2 else 1

        var botwalklist = arrayListOf<BoardBotWalk>()

        val walkablelist = getwalkablelist(board, player)

        var allwalk = arrayListOf<BoardBotWalk>()

        walkablelist.forEach { walkable ->
            if (locklist.size > 0 && locklist.indexOf(walkable.from) < 0) return@forEach

            walkable.walktolist.forEach { walkto ->
                val walk = BoardBotWalk(walkable.from, walkto.to, walkto.eat)
                allwalk += walk
            }
        }

        var will_eat_start = will_eat(board, player)     // your eating "score" before walk

        var will_eat_be_eat_start = will_eat(board, nextplayer)     // how much the next player can eat before walk

        var to_super_start = items_will_to_super(board, player)     // how close your pieces are to becoming super before walk

        var to_super_be_super_start = items_will_to_super(board, nextplayer)     // how close the next player's pieces are to becoming super before walk

        allwalk.forEach { walk ->
            var board_after_walk = board_clone(board)
            // The clone is never this.board, so this walk adds no history and leaves the lock list
            // alone.
            walk(board_after_walk, walk.from, walk.to)

            var oppo_eat_after = will_eat(board_after_walk, nextplayer)     // how much will oppo eat after walk
            var oppo_to_super_after = items_will_to_super(board_after_walk, nextplayer)     // how much oppo's piece may become super after walk

            // Example: if the opponent's promotion score drops from 3.0 to 1.5, then 1.5*8 = 12 is
            // clamped to +10; a rise of the same size costs -10.
            walk.score += max(-10, min(10, ((to_super_be_super_start - oppo_to_super_after)*8).toInt()))     // reward blocking oppo's way to super
            var to_super_after = items_will_to_super(board_after_walk, player)
            walk.score += max(-10, min(10, ((to_super_after - to_super_start)*8).toInt()))     // reward getting closer to super

            // Flat bonus for landing on the own promotion row, whether or not the piece was
            // already promoted.
            if (player == 1 && walk.to >= 0 && walk.to <= 3) {
                walk.score += 50
            } else if (player == 2 && walk.to >= 28 && walk.to <= 31) {
                walk.score += 50
            }

            // Change in the number of captures open to the opponent. 2 before and 0 after gives
            // +200, while 0 before and 1 after gives -130, so a newly offered capture weighs more
            // than a removed one.
            var eatafterwalk = will_eat_be_eat_start - oppo_eat_after

            if (eatafterwalk > 0) {     // the walk lowers what oppo can eat
                walk.score += eatafterwalk*100
            } else if (eatafterwalk < 0) {
                walk.score += eatafterwalk*130
            }

            Log.i(this::class.simpleName, "botwalk: ${walk.from} -> ${walk.to} // will_be_eaten=$will_eat_be_eat_start, eaten_if_walk=$oppo_eat_after, score=${walk.score}")

            // Only when the move leaves the opponent no capture, each extra own capture counts 50:
            // 1 before and 3 after adds +100.
            if (oppo_eat_after == 0) {
                walk.score += (will_eat(board_after_walk, player) - will_eat_start)*50
            }

            if (oppo_eat_after > 0) {     // oppo can eat: play out a forced exchange

                // The exchange is played out only when it is forced: the opponent has exactly one
                // capturing piece with exactly one capture, which is then applied to the copy.
                var nextwalkable = getwalkablelist(board_after_walk, nextplayer, true)
                if (nextwalkable.size == 1) {

                    if (nextwalkable[0].walktolist.size == 1) {

                        var nextfrom = nextwalkable[0].from
                        var eat = board_after_walk[nextwalkable[0].walktolist[0].eat].issuper
                        walk(board_after_walk, nextfrom, nextwalkable[0].walktolist[0].to)

                        // Goes on only if the opponent's capture ends there; a piece that could
                        // keep capturing stops the lookahead.
                        if (getwalktolist(board_after_walk, nextwalkable[0].walktolist[0].to, true).size == 0) {

                            var canwalkafter = getwalkablelist(board_after_walk, player, true)

                            // Again only a single forced recapture by player is played; anything
                            // else leaves the score as it is.
                            if (canwalkafter.size == 1) {
                                if (canwalkafter[0].walktolist.size == 1) {
                                    var canwalkafter_from = canwalkafter[0].from
                                    var canwalkafter_to = canwalkafter[0].walktolist[0].to
                                    var canwalkafter_eat = board_after_walk[canwalkafter[0].walktolist[0].eat].issuper

                                    walk(board_after_walk, canwalkafter_from, canwalkafter_to)     // eat back

                                    if (getwinner(board_after_walk, nextplayer) == player) {
                                        walk.score += 1000     // if you are winner
                                    } else if (canwalkafter_eat) {     // if you eat a super piece
                                        walk.score += 200
                                    } else {
                                        // A recapture that can continue takes the first listed
                                        // continuation. It then earns +200 if yet more captures
                                        // follow or if the opponent is left with none.
                                        val walktolist_next = getwalktolist(board_after_walk, canwalkafter_to, true)
                                        if (walktolist_next.size > 0) {
                                            var next = walktolist_next[0].to
                                            walk(board_after_walk, canwalkafter_to, next)

                                            if (getwalktolist(board_after_walk, next, true).size > 0) {     // if you can eat instantly
                                                walk.score += 200
                                            } else if (will_eat(board_after_walk, nextplayer) == 0) {     // stop oppo from eat for next turn
                                                walk.score += 200
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Log.i(this::class.simpleName, "botwalk: ${walk.from} -> ${walk.to} // score = ${walk.score}")

            // Keeps every move tied for the best score so far, and drops the earlier ones when a
            // higher score appears.
            if (botwalklist.size == 0 || botwalklist[0].score <= walk.score) {
                if (botwalklist.size > 0 && botwalklist[0].score < walk.score) botwalklist.clear()
                botwalklist += walk
            }
        }

        if (botwalklist.size == 0) {
            Log.i(this::class.simpleName, "botwalk: cannot walk!")
            return null
        } else if (botwalklist.size == 1) return botwalklist[0]


        // among the best walks, prefer the pieces nearest to becoming super
        var final = arrayListOf<BoardBotWalk>()
        // Breaks ties by distance_to_super of the moving piece on the original board. The smallest
        // positive distance wins, and if no move has one, all moves with 0 or -1 are kept.
        // Example: ranges 3, -1, 2, 2 end with the two moves of range 2.
        var previous_range_super = -1
        botwalklist.forEach { walk ->
            var range = distance_to_super(board, walk.from)
            if (range == previous_range_super || (range <= 0 && previous_range_super <= 0)) {
                final += walk
                return@forEach
            }
            else if (range >= 1 && (previous_range_super == -1 || range < previous_range_super)) {
                final.clear()
                final += walk
                previous_range_super = range
            }
        }



        // Random choice among equal candidates, so the bot may answer the same position
        // differently.
        val walk = if (final.size == 1) final[0]
                        else if (final.size > 1) final[Random.nextInt(0, final.size)]
                        else botwalklist[Random.nextInt(0, botwalklist.size)]

        Log.i(this::class.simpleName, "botwalk: player$player: ${walk.from}${if (walk.eat >= 0) " -> (eat ${walk.eat})" else ""} -> ${walk.to}")

        return walk
    }

    /**
     * Number of rows between square from and row, with four squares per row. Example: square 13 is
     * in row 3, so its distance to row 0 is 3.
     */
    fun distance_from_row(from: Int, row: Int): Int {
        return (from / 4 - row).absoluteValue
    }

    /**
     * Counts capture steps open to player, following chains on copies so each capture in each
     * sequence adds one. Two pieces with one capture each give 2, and one piece with a capture and
     * one follow-up also gives 2. at >= 0 limits the count to the piece on that square. eaten >= 0
     * counts only captures of that square, but chains are still followed.
     */
    fun will_eat(board: List<BoardItem>, player: Int, at: Int = -1, eaten: Int = -1): Int {
        var c = 0
        val nextplayer = if (player == 1) 2 else 1

        for (i in 0 until board.size) {
            if (board[i].player != player || (at >= 0 && i != at) ) continue

            if (board[i].issuper) {

                steplist[i].forEach { onedirectionlist ->
                    var targetblank = -1
                    for (j in onedirectionlist) {
                        if (board[j].player == 0 && targetblank < 0) continue
                        // The first piece met in this direction, if it is an opponent, is the one
                        // that would be captured; targetblank holds its square.
                        if (board[j].player == nextplayer && targetblank < 0) {
                            targetblank = j
                            continue
                        }
                        // An empty square directly behind it is the landing square, and the chain
                        // is followed from there on a copy before the scan stops.
                        if (board[j].player == 0 && targetblank > -1) {

                            if (eaten < 0 || eaten == targetblank) c++
                            val board_clone = board_clone(board)
                            walk(board_clone, i, j)
                            c += will_eat(board_clone, player, j, eaten)
                        }
                        break     // whatever eating, it will be stopped
                    }
                }

            } else {

                directionlist[player]?.forEach { directionindex ->
                    val directioneating = steplist[i][directionindex]
                    // Same forward-jump rule that getwalktolist applies to a plain piece.
                    if (directioneating.size < 2 || board[directioneating[0]].player != nextplayer || board[directioneating[1]].player != 0) return@forEach
                    if (eaten < 0 || eaten == directioneating[0]) c++
                    val board_clone = board_clone(board)
                    val walkhist = walk(board_clone, i, directioneating[1])
                    // A capture that promotes ends the chain, as in walk, so no follow-ups are
                    // counted.
                    if (!walkhist.gosuper)
                    c += will_eat(board_clone, player, directioneating[1], eaten)
                }

            }
        }

        return c
    }

    /**
     * Counts the opponent's captures after applying xwalk on a copy. The owner is read before the
     * move, so an empty from square gives player 0 and counts player 1's captures.
     */
    fun will_be_eaten_if_walk(board: List<BoardItem>, xwalk: BoardBotWalk): Int {
        val board_clone = board_clone(board)
        val player = board[xwalk.from].player
        val nextplayer = if (player == 1) 2 else 1
        walk(board_clone, xwalk.from, xwalk.to)
        return will_eat(board_clone, nextplayer)
    }

    // steps a piece needs to become super, 0 when already on the last row, -1 when blocked or threatened
    fun distance_to_super(board: List<BoardItem>, from: Int, from_player: Int = -1): Int {

        // Invalid squares return -1, as do empty squares when from_player is not given.
        // from_player lets the recursion ask about an empty square as if the piece stood there.
        if (from < 0 || from >= board.size) return -1

        val player = if (from_player >= 0) from_player else board[from].player

        if (player < 1 || player > 2) return -1

        val nextplayer = if (player == 1) 2 else 1

        // Already on the promotion row: 0 steps.
        if ((player == 1 && from <= 3) || (player == 2 && from >= 28)) return 0

        var cornerway = false
        directionlist[player]?.forEach { directionindex ->
            val revertdirectionindex = (directionindex+2)%4     // opposite direction
            // An opponent as forward neighbour with an empty square behind the piece means the
            // piece can be jumped, so the path counts as blocked. Opposite directions pair as 0
            // with 2 and 1 with 3.
            if (steplist[from][directionindex].isNotEmpty() && board[steplist[from][directionindex][0]].player == nextplayer
                && steplist[from][revertdirectionindex].isNotEmpty() && board[steplist[from][revertdirectionindex][0]].player == 0) cornerway = true
        }

        if (cornerway) return -1

        // check if exist enemy super to force block
        steplist[from].forEach { onedirectionlist ->
            onedirectionlist.forEach { directionindex ->
                if (board[directionindex].player == nextplayer && board[directionindex].issuper) {
                    return -1
                }
            }
        }

        var range = -1

        // Otherwise it tries each empty forward neighbour recursively on the unchanged board and
        // keeps the smallest result plus one. With no empty forward neighbour, or only blocked
        // paths, it stays -1. Example: player 1 on 4 with square 0 empty returns 0 + 1 = 1,
        // provided square 4 passes the checks above.
        directionlist[player]?.forEach { directionindex ->
            if (steplist[from][directionindex].isNotEmpty() && board[steplist[from][directionindex][0]].player == 0) {
                val direction_range = distance_to_super(board, steplist[from][directionindex][0], player)
                if (direction_range >= 0 && (range < 0 || direction_range+1 < range)) range = direction_range+1
            }
        }

        return range
    }

    /**
     * Sums a promotion-progress score for player's plain pieces on squares 4..27, so neither end
     * row counts. Each piece with a positive distance d adds 1 + (6 - d)/10: d = 1 gives 1.5 and d
     * = 6 gives 1.0, while blocked pieces (-1) add nothing.
     */
    fun items_will_to_super(board: List<BoardItem>, player: Int): Double {

        var score = 0.0

        for (i in board.size-5 downTo 4) {
            if (board[i].player != player || board[i].issuper) continue
            var over_list_score = distance_to_super(board, i)
            if (over_list_score > 0) {
                score += 1 + (6 - over_list_score)/10.0
            }
        }

        return score
    }

    /**
     * True only when each side has exactly one piece, both are promoted, and super2 is in none of
     * super1's four direction lists.
     */
    fun isdraw(board: List<BoardItem>): Boolean {
        val scores = intArrayOf(0, 0, 0)

        var super1 = -1
        var super2 = -1
        for (i in 0 until board.size) {
            // Indexes the array by player, so every square must hold 0..2; scores[0] ends up
            // counting empty squares.
            scores[board[i].player] += 1
            if (!board[i].issuper) continue
            if (board[i].player == 1) {
                super1 = i
            } else if (board[i].player == 2) {
                super2 = i
            }
        }

        if (scores[1] != 1 || scores[2] != 1 || super1 < 0 || super2 < 0) return false

        var interacted = false
        for (walklist in steplist[super1]) {
            if (walklist.indexOf(super2) <= -1) continue
            interacted = true
            break
        }

        return !interacted
    }

    // -1 = still playing, 0=nobody, 1=player1, 2=player2
    fun getwinner(board: List<BoardItem>, turn: Int): Int {
        // Returns -1 while play goes on, 0 for a draw, or else the winning player. A side with no
        // pieces loses, and two lone promoted pieces off each other's diagonals are a draw by the
        // same test as isdraw. Otherwise, if the side to move has no move, the other side wins.
        val scores = intArrayOf(0, 0, 0)

        var super1 = -1
        var super2 = -1
        for (i in 0 until board.size) {
            scores[board[i].player] += 1
            if (!board[i].issuper) continue
            if (board[i].player == 1) {
                super1 = i
            } else if (board[i].player == 2) {
                super2 = i
            }
        }

        if (scores[1] == 0 && scores[2] == 0) return 0

        if (scores[1] == 0 && scores[2] > 0) return 2
        if (scores[1] > 0 && scores[2] == 0) return 1

        if (scores[1] == 1 && scores[2] == 1 && super1 >= 0 && super2 >= 0) {
            var interacted = false
            for (walklist in steplist[super1]) {
                if (walklist.indexOf(super2) <= -1) continue
                interacted = true
                break
            }

            if (!interacted) return 0
        }

        // For turn 0, getwalkablelist is empty, so with both sides on the board and no draw the
        // result is 1.
        if (scores[1] <= 0 || scores[2] <= 0 || getwalkablelist(board, turn).size > 0) return -1

        return if (turn == 1) 2 else 1
    }

    // each square as a digit 0..4 (player, +2 when super); runs of the same digit are prefixed with a count letter
    // example : 222 = c2
    fun boardkey_encode(board: List<BoardItem>): String {
        // Example: the board after reset encodes as h2p0h1, meaning 8 squares of 2, 16 of 0 and 8
        // of 1.
        var key = ""

        var duplicated = 0
        // 9 is no square digit, so the first square always opens a new run.
        var duplicate_bit = 9

        for (i in 0 until board.size) {
            // A run is closed when the digit changes or when it reaches 52 squares, the most one
            // letter can express.
            if (board[i].player + (if (board[i].issuper) 2 else 0) != duplicate_bit || duplicated >= 2*26) {
                if (duplicated > 0) {
                    if (duplicated == 1) {
                        key += duplicate_bit.toString()     // a single square has no count letter
                    } else if (duplicated > 26) {
                        // Runs over 26 use uppercase letters, up to Z for 52.
                        key += (64+duplicated-26).toChar() + duplicate_bit.toString()     // A as duplicated == 27
                    } else {
                        key += (96+duplicated).toChar() + duplicate_bit.toString()     // b as duplicated == 2
                    }
                }

                duplicate_bit = board[i].player + if (board[i].issuper) 2 else 0
                duplicated = 1
            } else {
                duplicated ++
            }
        }

        // encode the last run
        if (duplicated > 0) {
            // The loop writes a run only when the next one starts, so the final run is written
            // here by the same rules.
            if (duplicated == 1) {
                key += duplicate_bit.toString()     // a single square has no count letter
            } else if (duplicated > 26) {
                key += (64+duplicated-26).toChar() + duplicate_bit.toString()     // A as duplicated == 27
            } else {
                key += (96+duplicated).toChar() + duplicate_bit.toString()     // b as duplicated == 2
            }
        }

        return key
    }

    // reverse of boardkey_encode
    // example : c2 = 222
    fun boardkey_decode(key: String, board: List<BoardItem>) {

        // Reads a key from boardkey_encode into board in place. A lone digit fills one square, and
        // a letter followed by a digit repeats that digit (a..z = 1..26, A..Z = 27..52). Squares
        // not reached are emptied, and the turn lists are not rebuilt.
        var boardindex = 0
        var i = 0

        while (i < key.length && boardindex < board.size) {
            val bit = key[i].code

            if (bit >= '0'.code && bit <= '9'.code) {     // digit
                val thebit = bit - '0'.code
                // Digits above 2 are promoted pieces: 3 is player 1 and 4 is player 2.
                board[boardindex++].set(if (thebit > 2) thebit-2 else thebit, thebit > 2)
            } else if ( (bit >= 'a'.code && bit <= 'z'.code) || (bit >= 'A'.code && bit <= 'Z'.code) ) {
                // A letter as the last character has no digit after it, so decoding stops there.
                if (i >= key.length-1) break

                i++
                val thebit = key[i].code - '0'.code
                // A non-square digit after a letter stops decoding, and the rest of the board is
                // then emptied.
                if (thebit < 0 || thebit > 4) break

                var duplicated = if (bit >= 'a'.code) {
                    bit - 'a'.code + 1
                } else {
                    bit - 'A'.code + 1 + 26
                }

                // Stops at the end of the board even when the count is larger.
                while (duplicated > 0 && boardindex < board.size) {
                    board[boardindex++].set(if (thebit > 2) thebit-2 else thebit, thebit > 2)
                    duplicated--
                }
            }

            // Characters that are neither digit nor letter are skipped.
            i++
        }

        for (j in boardindex until board.size) {
            board[j].set(0, false)     // fill empty
        }
    }
}
