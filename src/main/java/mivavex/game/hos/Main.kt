/*
 * Hosts the game's single activity: it swaps a menu fragment and a play fragment in one container,
 * keeps the player's id and name in shared preferences, fetches leaderboards, posts name and score
 * changes to the server, and may show a rewarded ad before a game. onCreate must run first, since
 * it sets the shared instance, font, density scale and sound players that fragments reach through
 * the companion. onStart shows the menu when the container is empty and calls load, whose response
 * fills three leaderboard lists and redraws the menu if it is on screen. play_ad chooses between
 * showing the loaded ad and calling play directly, and the ad callbacks call play once the ad
 * closes or fails to show.
 */
package mivavex.game.hos

import android.content.Context
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.facebook.ads.AudienceNetworkAds
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import org.json.JSONObject

class Main : AppCompatActivity() {

    //////////////////////////// initialize const ////////////////////////////
    val sharedpreferences_name = "def"

    //////////////////////////// initialize var ////////////////////////////
    var f_main: F_main? = null
    /**
     * One play fragment is reused across games; play only resets its mode and playing flag.
     */
    var f_play: F_play? = null
    var frame1: FrameLayout? = null
    /**
     * Empty until load_act stores an id from the server; while empty, load asks the server for
     * one.
     */
    var auid: String = ""
    var name: String = "string"
    var sound_pop:MediaPlayer? = null
    var sound_move:MediaPlayer? = null
    var sound_start:MediaPlayer? = null
    var sound_end:MediaPlayer? = null
    var sound_lose:MediaPlayer? = null
    /**
     * Tracks the fragment in frame1; onStart and the rank message re-read it from the fragment
     * manager.
     */
    var curfragment:Fragment? = null
    /**
     * Seconds since the epoch of the last load request, used for its 120-second throttle.
     */
    var load_last:Long = 0
    var topdlist: ArrayList<TopItem> = ArrayList()
    var topwlist: ArrayList<TopItem> = ArrayList()
    var topmlist: ArrayList<TopItem> = ArrayList()
    /**
     * Read by play_ad and reset there to -1, a value that sends the next play_ad call straight to
     * play.
     */
    var lastresult:Int = -1
    private var adbeforeplay_ad: RewardedAd? = null
    /**
     * Stays true after an ad is shown, which makes the next play call request a fresh ad.
     */
    private var adbeforeplay_isshow: Boolean = false
    private var adbeforeplay_mode:Int = 1
    var ads_enable = true
    /**
     * Last rank already announced, so the same rank is not announced twice; 0 means none yet.
     */
    private var user_set_drank = 0
    val width_guide = 480
    /**
     * Recomputed in onCreate from width_guide; 960 is the value for a density of 2.
     */
    var width_guide_px = 960

    /////////////////////////////////////// application ////////////////////////////////////////
    companion object {

        lateinit var instance: Main
        fun dp2px(dp: Float): Int {
            // Truncates toward zero: at density 1.5, 3 dp gives 4.5 and then 4 px.
            return (dp * dpscale).toInt()
        }

        fun dp2px(dp: Int): Int {
            return dp2px(dp.toFloat())
        }

        /**
         * Holds 2 until onCreate reads the real display density.
         */
        var dpscale: Float = 2f
        var typeface_font:Typeface = Typeface.DEFAULT

    }

    ///////////////////////////////// override and entry func /////////////////////////////////
    override fun onCreate(savedInstanceState: Bundle?) {
        // instance, the typeface and dpscale are set before super.onCreate, so fragments restored
        // there already see them.
        instance = this
        val font1 = "fonts/K2D-Bold.ttf"
        typeface_font = Typeface.createFromAsset(assets, font1)

        dpscale = resources.displayMetrics.density
        // For example, a density of 2.75 gives 480 * 2.75 = 1320 px.
        width_guide_px = (width_guide * dpscale).toInt()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.main)
        AudienceNetworkAds.initialize(this)
        // Missing keys read as empty strings, so a first launch starts with no id and no name.
        this.getSharedPreferences(sharedpreferences_name, Context.MODE_PRIVATE).apply {
            auid = getString("auid", "")?: ""
            name = getString("name", "")?: ""
        }
        frame1 = findViewById(R.id.frame1)

        // MediaPlayer.create returns null when it cannot create a player, which is why each player
        // is nullable and started with ?.
        sound_pop = MediaPlayer.create(this, R.raw.sound_pop)
        sound_move = MediaPlayer.create(this, R.raw.sound_move)
        sound_start = MediaPlayer.create(this, R.raw.sound_start)
        sound_end = MediaPlayer.create(this, R.raw.sound_end)
        sound_lose = MediaPlayer.create(this, R.raw.sound_lose)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Released with the activity and set to null, so a fragment still holding it plays none.
        listOf(sound_pop, sound_move, sound_start, sound_end, sound_lose).forEach { it?.release() }
        sound_pop = null; sound_move = null; sound_start = null; sound_end = null; sound_lose = null
    }

    override fun onStart() {
        Log.i(this.javaClass.simpleName, "onStart ====== AUID=${auid} , NAME=${name} ======")
        super.onStart()
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // After a restore the fragment manager may already hold a fragment, so only an empty
        // container gets the menu.
        curfragment = supportFragmentManager.findFragmentById(R.id.frame1)
        if(curfragment == null) fragment_ch()
        // Runs on every start, but load skips itself within 120 seconds of its last request.
        load()

    }

    override fun onBackPressed() {
        // Plays on every press, including one the play fragment refuses.
        sound_pop?.start()
        val fm = supportFragmentManager
        Log.i(this.javaClass.simpleName, "onBackPressed: backStackEntryCount = ${fm.backStackEntryCount}")
        val curf = fm.findFragmentById(R.id.frame1)

        // Order matters: the play fragment can veto leaving, then the back stack is popped, then
        // any other non-menu fragment returns to the menu, and only on the menu does the default
        // close the activity.
        when {
            curf != null && curf is F_play && ! curf.willback() -> {
                //do nothing!!
            }

            fm.backStackEntryCount > 0 -> {
                fm.popBackStackImmediate()
            }
            curf != null && curf !is F_main -> {
                fragment_ch()
            }
            else -> {
                super.onBackPressed()
            }
        }
    }

    ///////////////////////////////////// tools /////////////////////////////////////
    fun hide_keyboard() {
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        val view = currentFocus
        if (view != null) {
            val imm: InputMethodManager? = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    fun user_set(name: String? = null, scoreup: Int = 0) {
        // A null name falls back to the stored name.
        val _name = name ?: this.name

        val addurl = "&name=${PJTool.urlencode(_name)}"
        // scoreup is left out of the body when it is 0, but the hash below still includes it as
        // the text 0.
        val url = if(scoreup != 0) "auid=${auid}${addurl}&scoreup=${scoreup}&os=android" else "auid=${auid}${addurl}&os=android"
        // sx hashes the id, the score change and the unencoded name between fixed strings, so any
        // change to this order or format changes the hash sent.
        val sx_url = "${url}&sx=${PJTool.sha256("SALT_PART_1${auid}SALT_PART_2${scoreup}SALT_PART_3${_name}SALT_PART_4")}"

        PJAsyncHttpRequest(this, AppVal.host + "/app-user-set.json.php", PJAsyncHttpRequest.Method.POST, { response ->
            val data = PJTool.json_decode_to_object(response)
            if(data == null){
                Log.e(this.javaClass.simpleName, "user_set: response error: ${response}")
                return@PJAsyncHttpRequest
            }
            // Only a body that decodes to a JSON object reaches user_set_act; anything else is
            // logged and dropped.
            user_set_act(data)
        },{ error ->
            Log.e(this.javaClass.simpleName, "user_set: response error: ${error}")
        }).send(sx_url)
    }

    private fun user_set_act(data: JSONObject) {
        Log.i(this.javaClass.simpleName, "user_set_act: ${data}")
        // Any name the server returns replaces the local one; name_set skips the write when it is
        // unchanged.
        if(data.has("name")){
            val newname = data.optString("name")
            name_set(newname)
        }

        val drank = data.optInt("drank", 0)
        // A positive rank is announced only when it differs from the last one announced.
        if(drank > 0 && user_set_drank != drank){
            user_set_drank = drank
            // After one second the current fragment is read again, and the message shows only if
            // the play fragment is still on screen.
            Handler(mainLooper).postDelayed({
                curfragment = supportFragmentManager.findFragmentById(R.id.frame1)
                if(f_play == null) return@postDelayed
                if(f_play == curfragment){
                    f_play?.popx?.msg_show(getString(R.string.congratulations_today_rank_x_, drank))
                }
            },1000)
        }

    }

    fun load(): Boolean {
        val now = System.currentTimeMillis()/1000
        // Example: after a request at 1000 s, a call at 1119 gives 1000 > 999 and is skipped,
        // while one at 1120 gives 1000 > 1000, false, and loads.
        if(load_last > now - 120){
            Log.i(this.javaClass.simpleName, "load: skip, fz limit! ${load_last}")
            return false
        }
        // Set before sending, so a failed request still blocks retries for two minutes.
        load_last = now
        var url = "${AppVal.host}/app-main.json.php?auid=${auid}"
        if(auid.length == 0) url += "&getauid=1"
        Log.i(this.javaClass.simpleName, "load: ${url}")
        PJAsyncHttpRequest(this, url, PJAsyncHttpRequest.Method.GET, { response ->
            val data = PJTool.json_decode_to_object(response)
            if(data == null){
                Log.e(this.javaClass.simpleName, "load: ERROR: ${response}")
                return@PJAsyncHttpRequest
            }
            load_act(data)
        },{ error ->
            Log.e(this.javaClass.simpleName, "load: ERROR: ${error}")
        }).send()
        // true only means a request was sent, not that it succeeded.
        return true
    }

    private fun load_act(data: JSONObject) {
        Log.i(this.javaClass.simpleName, "load_act: ${data}")
        // optString yields an empty string for a missing key, so only a non-empty id replaces the
        // stored one.
        val newauid = data.optString("auid")
        if(newauid.length > 0){
            auid_set(newauid)
        }

        // topdlist
        val topdlist = data.optJSONArray("topdlist")
        // Each of the three lists is cleared before refilling, so a missing array leaves it empty
        // and entries that are not objects are skipped.
        this.topdlist.clear()
        if(topdlist != null) {
            for (i in 0 until topdlist.length()) {
                val data = topdlist.optJSONObject(i)?: continue
                this.topdlist.add(TopItem(data))
            }
        }
        // topwlist
        val topwlist = data.optJSONArray("topwlist")
        this.topwlist.clear()
        if(topwlist != null) {
            for (i in 0 until topwlist.length()) {
                val data = topwlist.optJSONObject(i)?: continue
                this.topwlist.add(TopItem(data))
            }
        }
        // topmlist
        val topmlist = data.optJSONArray("topmlist")
        this.topmlist.clear()
        if(topmlist != null) {
            for (i in 0 until topmlist.length()) {
                val data = topmlist.optJSONObject(i)?: continue
                this.topmlist.add(TopItem(data))
            }
        }

        // The menu is redrawn only when it is the fragment on screen.
        if(f_main != null && f_main == curfragment){
            f_main?.toplist_show()
        }

    }

    fun auid_set(auid: String) {
        this.auid = auid
        // The field is updated before the background write, so code in this process sees the new
        // id at once.
        this.getSharedPreferences(sharedpreferences_name, Context.MODE_PRIVATE).edit().putString("auid", auid).apply()
    }

    fun name_set(name: String) {
        Log.i(this.javaClass.simpleName, "name_set: ${name}")
        if(this.name == name) return
        this.name = name
        this.getSharedPreferences(sharedpreferences_name, Context.MODE_PRIVATE).edit().putString("name", this.name).apply()
    }

    fun play(mode: Int) {
        if(f_play == null) f_play = F_play()
        f_play?.mode = mode
        f_play?.playing = false
        // The play fragment replaces everything and the back stack is cleared before any ad logic
        // runs.
        fragment_ch(f_play)
        // A new ad is requested when none exists, the last one was already shown, or the current
        // one has not finished loading; it serves a later play_ad call.
        if(adbeforeplay_ad == null || adbeforeplay_isshow || ! adbeforeplay_ad!!.isLoaded())
        {
            adbeforeplay_ad = RewardedAd(this,"ca-app-pub-0000000000000000/0000000000")
            adbeforeplay_isshow = false
            adbeforeplay_ad?.loadAd(AdRequest.Builder().build(), adbeforeplay_load_callback)
        }
    }

    fun play_ad(mode: Int) {
        val curmode = f_play?.mode?: 0
        // An ad is shown only when lastresult is 0, or is not 1 while the current mode is 1, and a
        // loaded ad has not been shown; e.g. lastresult 2 in mode 1 shows it, but lastresult 1 or
        // -1 goes straight to play.
        if(lastresult < 0 || lastresult != 0 && ! (curmode == 1 && lastresult != 1)
            || adbeforeplay_ad == null || adbeforeplay_isshow == true || adbeforeplay_ad!!.isLoaded() == false)
        {
            play(mode)
            return
        }

        // The mode is kept for the callbacks, which start the game when the ad closes or fails to
        // show.
        adbeforeplay_mode = mode
        adbeforeplay_isshow = true
        lastresult = -1
        adbeforeplay_ad!!.show(this, adbeforeplay_show_callback)

    }

    fun fragment_ch(fragment: Fragment? = null, replace: Boolean = true) {
        // With no argument the menu is the target, created on first use.
        if(fragment == null && f_main == null) f_main = F_main()
        val fm = supportFragmentManager
        val target = fragment ?: f_main!!
        val tag = target.javaClass.simpleName
        Log.i(this.javaClass.simpleName, "fragment_ch: ${tag}")
        if(replace){
            // Replace mode empties the whole back stack first, so back from the new fragment goes
            // to the menu or closes the app.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            fm.beginTransaction()
                .replace(R.id.frame1, target)
                .commit()
            // commit is asynchronous, so curfragment is set here rather than read back from the
            // fragment manager.
            curfragment = target
        }else {
            // Pops entries above the one tagged with this class name and keeps that entry; if the
            // target is then on top, nothing is added.
            fm.popBackStackImmediate(tag, 0)
            curfragment = fm.findFragmentById(R.id.frame1)
            if(curfragment != target) {
                val ft = fm.beginTransaction().add(R.id.frame1, target)
                // Pushed only when something was already shown, so popping can never leave the
                // container empty.
                if(curfragment != null) ft.addToBackStack(tag)
                ft.commit()
                curfragment = target
            }
        }
        Log.i(this.javaClass.simpleName, "fragment_ch: BackStack Count = ${fm.backStackEntryCount}")
    }

/////////////////////////////// rewarded video take show user try play ///////////////////////////////
    private val adbeforeplay_load_callback = object : RewardedAdLoadCallback() {
        override fun onRewardedAdLoaded() {
            // Ad successfully loaded.
            Log.i(this.javaClass.simpleName, "adbeforeplay_load_callback: Loaded")
        }
        override fun onRewardedAdFailedToLoad(errorCode: Int) {
            Log.w(this.javaClass.simpleName, "adbeforeplay_load_callback: Load Fail (ERROR CODE = ${errorCode})")

        }
    }

    private val adbeforeplay_show_callback = object : RewardedAdCallback() {
        override fun onRewardedAdOpened() {
            // Ad opened.
            Log.i(this.javaClass.simpleName, "adbeforeplay_load_callback: onRewardedAdOpened")
            // Clears the menu's popups while the ad covers the screen.
            f_main?.popx?.clear()
        }

        override fun onRewardedAdClosed() {
            Log.i(this.javaClass.simpleName, "adbeforeplay_load_callback: onRewardedAdClosed")
            // Skipped when the play fragment is already current, so no second game starts; play
            // then sees adbeforeplay_isshow true and loads a new ad.
            if(curfragment !is F_play) play(adbeforeplay_mode)
        }

        override fun onUserEarnedReward(reward: RewardItem) {
            // User earned reward.
            Log.i(this.javaClass.simpleName, "adbeforeplay_load_callback: onUserEarnedReward")
        }

        override fun onRewardedAdFailedToShow(errorCode: Int) {
            // Ad failed to display.
            Log.w(this.javaClass.simpleName, "adbeforeplay_load_callback: onRewardedAdFailedToShow")
            f_main?.popx?.clear()
            // A failed show still starts the game, so a broken ad does not hold the player on the
            // menu.
            if(curfragment !is F_play) play(adbeforeplay_mode)
        }
    }
    /////////////////////////////// rewarded video take show user try play ///////////////////////////////


    data class TopItem (
        val auid: String,
        val name: String,
        val win: Int,
        val lose: Int,
        val score: Int,
    ){
        /**
         * optString and optInt fill missing keys with an empty string and 0, so incomplete entries
         * still load.
         */
        constructor(from: JSONObject) : this(
            from.optString("auid"),
            from.optString("name"),
            from.optInt("win"),
            from.optInt("lose"),
            from.optInt("score"))

    }

}
