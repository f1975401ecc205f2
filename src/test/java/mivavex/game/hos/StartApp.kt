package mivavex.game.hos

import java.net.HttpURLConnection
import java.net.URL
import org.junit.Test

/**
 * The app's start here: `mvn test -Dtest=StartApp` starts the game-server stand-in, sends it two
 * other players' results as their apps would, then starts Main as the launcher does (hosted by
 * Robolectric), and prints what F_main shows once its lists are loaded.
 */
class StartApp : Robo() {
    fun post(path: String, body: String) = (URL(server.url + path).openConnection() as HttpURLConnection).run {
        doOutput = true
        outputStream.use { it.write(body.toByteArray()) }
        inputStream.use { it.readBytes() }
    }

    @Test fun run() {
        post("/app-user-set.json.php", "auid=other1&name=Somchai&scoreup=500&os=android")
        post("/app-user-set.json.php", "auid=other2&name=&scoreup=-100&os=android")
        start()
        idleUntil { main.f_main?.scorenote?.isShown == true }
        println("Main shows ${main.curfragment?.javaClass?.simpleName}:")
        texts().forEach { println("  $it") }
    }
}
