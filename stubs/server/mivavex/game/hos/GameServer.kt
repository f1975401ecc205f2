// Stand-in for the game server at AppVal.host, which can't be had here: a small HTTP server on
// 127.0.0.1 (an ephemeral port) serving the four paths the app calls, from what it was sent in this run.
package mivavex.game.hos

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * Routes each request by its last path segment under a lock on the server, and answers unknown
 * paths with 404 "not found". The main path creates a player with a fresh dashless UUID when
 * getauid is 1, and returns top lists counted from today, from this week's Monday and from the
 * first of the month. The user-set path stores the name and, for a nonzero scoreup, a game dated
 * today plus the player's 1-based place in today's list.
 */
class GameServer : AutoCloseable {
    class Game(val day: LocalDate, val scoreup: Int)
    class Player(val auid: String, var name: String = "") { val games = CopyOnWriteArrayList<Game>() }

    val players = LinkedHashMap<String, Player>()
    val walkhists = CopyOnWriteArrayList<Map<String, String>>()
    /** Every request as "path?query body", in the order it came. */
    val received = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val query = params(ex.requestURI.rawQuery)
        val bodytext = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = params(bodytext)
        received += "${ex.requestURI.path}?${ex.requestURI.rawQuery ?: ""} $bodytext"
        val answer = synchronized(this) {
            when (ex.requestURI.path.substringAfterLast('/')) {
                "app-main.json.php" -> main(query)
                "app-user-set.json.php" -> userset(body)
                "botwalk.player2.ajax.php" -> botwalk(query["key"] ?: "")
                "walkhist-add.ajax.php" -> { walkhists += body; "ok" }
                else -> null
            }
        }
        val bytes = (answer ?: "not found").toByteArray()
        ex.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun params(s: String?): Map<String, String> =
        (s ?: "").split('&').filter { it.contains('=') }
            .associate { PJTool.urldecode(it.substringBefore('=')) to PJTool.urldecode(it.substringAfter('=')) }

    private fun main(query: Map<String, String>): String {
        var auid = query["auid"] ?: ""
        if (query["getauid"] == "1") {
            auid = UUID.randomUUID().toString().replace("-", "")
            players[auid] = Player(auid)
        }
        val today = LocalDate.now()
        return JSONObject()
            .put("auid", auid)
            .put("topdlist", toplist(today))
            .put("topwlist", toplist(today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))))
            .put("topmlist", toplist(today.withDayOfMonth(1)))
            .toString()
    }

    /** Players with games since the given day, best score first. */
    private fun toplist(since: LocalDate): JSONArray {
        val rows = players.values.mapNotNull { p ->
            val games = p.games.filter { !it.day.isBefore(since) }
            if (games.isEmpty()) null
            else JSONObject().put("auid", p.auid).put("name", p.name)
                .put("win", games.count { it.scoreup > 0 }).put("lose", games.count { it.scoreup < 0 })
                .put("score", games.sumOf { it.scoreup })
        }
        return JSONArray(rows.sortedByDescending { it.getInt("score") })
    }

    private fun userset(body: Map<String, String>): String {
        val auid = body["auid"] ?: ""
        val player = players.getOrPut(auid) { Player(auid) }
        body["name"]?.let { player.name = it }
        val answer = JSONObject().put("name", player.name)
        val scoreup = body["scoreup"]?.toIntOrNull() ?: 0
        if (scoreup != 0) {
            player.games += Game(LocalDate.now(), scoreup)
            val today = toplist(LocalDate.now())
            answer.put("drank", (0 until today.length()).first { today.getJSONObject(it).getString("auid") == auid } + 1)
        }
        return answer.toString()
    }

    /** The key is the board as player 2 sees it; the answer is player 2's move by HosCore's own bot. */
    private fun botwalk(key: String): String {
        val core = HosCore()
        val board = List(32) { HosCore.BoardItem() }
        core.boardkey_decode(key, board)
        val walk = core.botwalk(board, 2) ?: return "error: no move"
        return "ok:" + JSONObject().put("walk", "${walk.from}>${walk.to}" + if (walk.eat >= 0) "e${walk.eat}" else "")
    }
}
