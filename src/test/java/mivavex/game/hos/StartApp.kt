package mivavex.game.hos

import org.junit.Test

/**
 * The app's start here: `mvn test -Dtest=StartApp` starts the game-server stand-in, then Main as the
 * launcher does (hosted by Robolectric), and prints what F_main shows once its lists are loaded.
 */
class StartApp : Robo() {
    @Test fun run() {
        start()
        idleUntil { main.f_main?.scorenote?.isShown == true }
        println("Main shows ${main.curfragment?.javaClass?.simpleName}:")
        texts().forEach { println("  $it") }
    }
}
