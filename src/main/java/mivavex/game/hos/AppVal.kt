/*
 * Holds the server host address and the fixed score values used as game parameters.
 */
package mivavex.game.hos

//
// Game parameters
//

object AppVal {
    var host = "https://gameserver.example/hos"

    val score_eat = 100
    val score_eat_super = 300
    val score_itemleft = 100
    val score_itemleft_super = 300
}
