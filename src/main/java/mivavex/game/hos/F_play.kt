/*
 * Runs one draughts-style game screen: it lays a 32-square board of views over an 8x8 grid of
 * guidelines, mirrors the pieces in hoscore.board as piece views, and turns touches, drags and
 * clicks into hoscore.walk calls whose results walk_act plays out on screen, scores and uses to
 * choose the next turn. In mode 1 player 2 is played by a delayed local bot or by a move fetched
 * from a server; in mode 2 both players are local. The selection state walkfrom, dragfrom and
 * canwalktolist is shared by the input handlers and must be cleared together whenever a turn
 * changes. A running game is saved to shared preferences on pause and overlaid after a fresh
 * start. endgame settles the score, submits it and may upload the move history, while top and
 * bottom banners are loaded with throttling.
 */
package mivavex.game.hos

import android.content.ClipData
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.DisplayMetrics
import android.util.Log
import android.view.DragEvent
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.CycleInterpolator
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.core.view.forEachIndexed
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import java.text.DecimalFormat
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

class F_play: Fragment(){
    companion object {
        /**
         * Shared empty list used as the "no targets" value, so clearing canwalktolist allocates
         * nothing.
         */
        private val empty_list_of_int = listOf<Int>()
        val TAG = "F_play"
    }

    /**
     * Set in onCreate from Main.instance; the same call registers this fragment as main.f_play.
     */
    lateinit var main: Main

    lateinit var title: TextView
    lateinit var title2: TextView
    lateinit var scoretext: TextView

    private var adbottom: LinearLayout? = null
    private var admob_bottom: AdView? = null
    /**
     * Epoch seconds of the last bottom banner load; admob_setshow loads again only when at least
     * 10 s have passed.
     */
    private var admob_setshow_lastload: Long = 0     //AD设置和显示

    private var topbnadmobbox: LinearLayout? = null
    private var topbnadmob: AdView? = null
    private var topbnfbbox: LinearLayout? = null
    private var topbnfb: com.facebook.ads.AdView? = null
    /**
     * Epoch seconds of the last top banner show, written on every topbn_setshow call while ads are
     * enabled.
     */
    private var topbn_lastshow: Long = 0    //TOP BN

    /**
     * Runs the delayed bot and AI moves on the main thread.
     */
    private var bothandler: Handler? = null

    lateinit var boardcover: ConstraintLayout
    lateinit var boardbox: ConstraintLayout
    /**
     * Max width last applied to boardbox; 0 makes the next boardbox_fixsize call apply a width.
     */
    private var boardbox_maxw: Int = 0
    private var itembox_bgcolor: Int = 0
    /**
     * The 32 square views; a square's list index, its tag and its index into hoscore.board are the
     * same number.
     */
    var itemboxlist = ArrayList<XItemBox>()
    /**
     * Pool of every piece view created; reset and undo reuse views that have no parent before
     * making new ones.
     */
    var itemlist = ArrayList<XItem>()
    /**
     * Squares that currently carry a highlight background; only the keys matter, as the value is
     * always 1.
     */
    var decorationlist = hashMapOf<Int,Int>()

    private lateinit var msgbox: TextView
    lateinit var namebox: LinearLayout
    lateinit var nametext: EditText
    lateinit var backbt: Button
    lateinit var playbt: Button

    val hoscore = HosCore()
    /**
     * 1 means player 2 is played by the bot or AI, 2 means two local players; startgame copies it
     * into hoscore.mode.
     */
    var mode = 1

    /**
     * In mode 1, picks the server move (ai_walk) over the local bot (bot_walk) for player 2's
     * turns.
     */
    var ai_enable = true

    /**
     * True from startgame until endgame; gates the save on pause, the quit confirmation and the
     * delayed piece-left score animations.
     */
    var playing = false

    /**
     * Selected source square, or -1; setwalkfrom sets it and setwalkto clears it.
     */
    private var walkfrom = -1
    /**
     * Square where the current drag began, or -1; the drag listener uses it to show the piece
     * again when a drag ends.
     */
    private var dragfrom = -1
    /**
     * Squares the selected piece may move to; a click is only acted on when its square is in this
     * list.
     */
    private var canwalktolist = empty_list_of_int

    private val scoreformat = DecimalFormat("#,###")
    private var score = 0
    /**
     * Signed capture score held while the same piece must keep capturing; the next capture adds it
     * to a bonus shown on the landing square.
     */
    private var eat_bonus = 0
    /**
     * End-of-game score that waits for the player to type a name before score_submit sends it.
     */
    private var score_to_submit = 0

    /**
     * Pulse for the win message: CycleInterpolator(0.5f) runs half a sine wave, so the text grows
     * to 2.5x and shrinks back within the 1000 ms.
     */
    private val msg_ani_youwin = ScaleAnimation(1.0f, 2.5f, 1.0f, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).also { it.duration=1000; it.interpolator = CycleInterpolator(0.5f) }
    /**
     * Floating score text views, reused once hidden; scoreup_anilist holds one animation for each
     * slot at the same index.
     */
    private val scoreup_textlist = ArrayList<TextView>()
    private val scoreup_anilist = ArrayList<AnimationSet>()
    /**
     * Message entrance: slides in from 70 px to the right while fading in over 400 ms.
     */
    private val setmsg_ani = AnimationSet(true).also{ it.duration=400; it.addAnimation(TranslateAnimation(70f, 0f, 0f, 0f)); it.addAnimation(AlphaAnimation(0.0f, 1.0f)) }
    lateinit var popx: PJPop

    /**
     * Quit confirmation popup, built once and rebuilt only when it is not attached to the current
     * view.
     */
    private var confirm_quit_box: PJPop.PopBox? = null     //Pop Window


    /**
     * Retaining the instance keeps hoscore, the lists and the score through activity recreation
     * while onCreateView builds fresh views; the color and the handler need main, which is why
     * they are set here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRetainInstance(true)
        main = Main.instance
        main.f_play = this

        itembox_bgcolor = ContextCompat.getColor(main, R.color.itembox_bg)

        bothandler = Handler(main.mainLooper)
    }

    /**
     * Binds and styles the views, wires the buttons and builds the empty board; setting playing to
     * false here makes onStart begin a new game for each new view.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.f_play, container, false) as ConstraintLayout

        title = view.findViewById(R.id.title); AppStyle.setTextView1(title, 1, null, null, R.dimen.app_text_large3)
        title2 = view.findViewById(R.id.title2); AppStyle.setTextView1(title2)
        AppStyle.setTextView1(view.findViewById<TextView>(R.id.scorelabel))
        scoretext = view.findViewById(R.id.scoretext); AppStyle.setTextView1(scoretext, 1)

        topbnadmobbox = view.findViewById(R.id.topbnadmobbox)
        topbnfbbox = view.findViewById(R.id.topbnfbbox)

        boardcover = view.findViewById(R.id.boardcover)
        boardbox = view.findViewById(R.id.boardbox)
        msgbox = view.findViewById(R.id.msgbox); AppStyle.setTextView1(msgbox)
        namebox = view.findViewById(R.id.namebox); namebox.visibility = View.GONE; AppStyle.setTextView1(view.findViewById<TextView>(R.id.namelabel))
        nametext = view.findViewById(R.id.nametext); AppStyle.setTextView1(nametext)
        // Leaves only when willback allows it, meaning no game is running; otherwise willback
        // shows the quit confirmation.
        backbt = view.findViewById(R.id.backbt); backbt.setOnClickListener { main.sound_pop?.start(); if (willback()) { back() } }
        // Sends any pending score and its typed name before switching fragments, so the name box
        // contents are read while still on screen.
        playbt = view.findViewById(R.id.playbt); playbt.setOnClickListener {
            score_submit()
            main.fragment_ch()
            main.play_ad(mode)
        }
        view.findViewById<Button>(R.id.mode1bt).setOnClickListener { startgame(1) }
        view.findViewById<Button>(R.id.mode2bt).setOnClickListener { startgame(2) }
        view.findViewById<Button>(R.id.undobt).setOnClickListener { undo() }
        view.findViewById<Button>(R.id.savebt).setOnClickListener { playstate_save() }
        view.findViewById<Button>(R.id.loadbt).setOnClickListener { playstate_load() }
        view.findViewById<Button>(R.id.removebt).setOnClickListener { playstate_remove() }
        view.findViewById<Button>(R.id.youwinbt).setOnClickListener { youwin() }
        view.findViewById<Button>(R.id.rmnamebt).setOnClickListener { main.name_set("") }
        view.findViewById<GridLayout>(R.id.testtool).visibility = View.GONE


        adbottom = view.findViewById(R.id.adbottom)
        // Makes onStart start a game and then overlay any saved state.
        playing = false

        boardgrid_init()

        popx = PJPop(main, view)
        // The view is new, so any earlier max width no longer applies and the next fix must apply
        // a width again.
        boardbox_maxw = 0;

        return view
    }

    override fun onStart() {
        super.onStart()

        // startgame resets the board first and playstate_load then overlays the saved game; in the
        // other order the reset would wipe the loaded board.
        if (!playing)
        {
            startgame(mode)
            playstate_load()
        }

        topbn_setshow()
    }
    override fun onResume() {
        super.onResume()

        // Delayed so the view has its laid-out size before the board width and ad width are
        // measured; skipped when the view is gone by then, as after leaving within 200 ms.
        Handler(main.mainLooper).postDelayed({
            if (view == null) return@postDelayed
            boardbox_fixsize()
            admob_setshow()
        }, 200)
    }

    override fun onPause() {
        super.onPause()

        Log.i(TAG, "onPause: +++++++++++++++++")
        // Only a running game is saved; endgame already removed the saved state of a finished one.
        if (playing) playstate_save()
    }

    override fun onDestroy() {
        super.onDestroy()

        topbnfb?.destroy()
        admob_bottom?.destroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Waits 300 ms so the board is resized against the new layout's size rather than the old
        // one.
        Handler(main.mainLooper).postDelayed({
            boardbox_fixsize()
        }, 300)
    }

    /**
     * Returns false and shows the quit popup while playing; otherwise, in mode 1, sends any
     * pending score first and allows leaving.
     */
    fun willback(): Boolean
    {
        if (playing) {
            confirm_quit_show()
            return false
        }
        else if (mode == 1) score_submit()
        return true
    }
    private fun back()
    {
        main.fragment_ch()
    }


    private fun topbn_setshow()
    {
        // With ads disabled both top boxes are hidden and nothing is loaded.
        if (!main.ads_enable)
        {
            Log.i(TAG, "topbn_setshow: VIP, SKIP ADS")
            topbnadmobbox?.visibility = View.GONE
            topbnfbbox?.visibility = View.GONE
            return
        }

        val now = System.currentTimeMillis()/1000
        if (topbn_lastshow > now - 60)
        {
            Log.i(TAG, "topbn_setshow: fz limit!")
        }
        topbn_lastshow = now

        topbn_setshow_admob()
    }
    /**
     * Shows the AdMob box and hides the Facebook one; the AdView is made anew when none exists or
     * it sits in an older box, and a failed load switches to the Facebook banner.
     */
    private fun topbn_setshow_admob()
    {
        topbnadmobbox?.visibility = View.VISIBLE
        topbnfbbox?.visibility = View.GONE

        if (topbnadmob == null || topbnadmob?.parent != topbnadmobbox)
        {
            topbnadmob = AdView(main)
            topbnadmob?.adUnitId = "ADMOB_TOP_BANNER_AD_UNIT_ID"
            topbnadmob?.adListener = object : AdListener(){
                override fun onAdLoaded() {
                    super.onAdLoaded()
                    Log.i(TAG, "topbn_setshow_admob: Loaded: ${topbnadmob!!.width}x${topbnadmob!!.height}")
                }
                override fun onAdFailedToLoad(error: LoadAdError) {
                    super.onAdFailedToLoad(error)
                    Log.i(TAG, "topbn_setshow_admob: Failed, show fbads")
                    topbn_setshow_fb()
                }
            }
            topbnadmobbox?.addView(topbnadmob)
        }

        // Size is set only while unset; the width in dp comes from the screen, e.g. 1080 px at
        // density 2.75 gives 392 dp.
        if (topbnadmob!!.adSize == null)
        {
            val displayMetrics = main.resources.displayMetrics
            val adWidth = (displayMetrics.widthPixels /displayMetrics.density).toInt()
            topbnadmob!!.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(main, adWidth)
        }

        topbnadmobbox?.setBackgroundColor(Color.RED)

        topbnadmob?.loadAd(AdRequest.Builder().build())
    }
    /**
     * Fallback top banner of 50 dp height, created once for each box, as the AdMob one is.
     */
    private fun topbn_setshow_fb(){
        topbnfbbox?.visibility = View.VISIBLE
        topbnadmobbox?.visibility = View.GONE

        if (topbnfb == null || topbnfb?.parent != topbnfbbox)
        {
            topbnfb = com.facebook.ads.AdView(main, "FB_TOP_BANNER_PLACEMENT_ID", com.facebook.ads.AdSize.BANNER_HEIGHT_50)
            topbnfbbox?.addView(topbnfb)
        }
        topbnfb?.loadAd()
    }
    /**
     * Hides the bottom banner when ads are off or show is false; otherwise it creates or re-shows
     * it and loads a new ad at most once every 10 s.
     */
    private fun admob_setshow(show: Boolean = true)
    {
        if (!main.ads_enable || !show)
        {
            admob_bottom?.visibility = View.GONE
            return
        }

        val now = System.currentTimeMillis() / 1000
        // A new AdView is needed when there is none or when it belongs to an older adbottom from a
        // previous view.
        if (admob_bottom == null || admob_bottom?.parent != adbottom)
        {
            admob_bottom?.destroy()
            admob_bottom = AdView(main)
            admob_bottom!!.adUnitId = "ADMOB_BOTTOM_BANNER_AD_UNIT_ID"
            adbottom?.addView(admob_bottom)
            adbottom?.setBackgroundResource(R.color.bg)

            val displaymetrics = DisplayMetrics()
            val windowmanager = main.windowManager
            windowmanager.defaultDisplay.getMetrics(displaymetrics)
            // Uses the box's measured width when it is laid out, else the screen width, then
            // converts pixels to dp for the adaptive size.
            var adWidth = adbottom?.width ?: 0
            if (adWidth <= 0) adWidth = displaymetrics.widthPixels
            admob_bottom!!.adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(main, (adWidth/displaymetrics.density).toInt())

        }
        else {
            admob_bottom?.visibility = View.VISIBLE
        }

        // E.g. a load at second 100 makes a call at 105 skip (100 > 95) and one at 110 load again.
        if (admob_setshow_lastload <= now - 10)
        {
            admob_setshow_lastload = now
            admob_bottom!!.loadAd(AdRequest.Builder().build())
            Log.i(this::class.simpleName, "admob_setshow: load ad +++++++")
        }
        else {
            Log.i(this::class.simpleName, "admob_setshow: skip load ad, fz limit!")
        }
    }

    /**
     * Builds the popup on first use or when the fragment view has changed, then shows it through
     * popx; Quit calls back() directly, bypassing willback, and Resume only closes the popup.
     */
    private fun confirm_quit_show()
    {
        if (confirm_quit_box == null || confirm_quit_box?.parent != view)
        {
            Log.i(this::class.simpleName, "confirm_quit_box: create new");
            confirm_quit_box = PJPop.PopBox(main).also { box ->
                val container = LinearLayout(main).also { it.orientation = LinearLayout.VERTICAL }
                box.add(container).attachto(view as ConstraintLayout);

                PJPop.CloseButton(main).attachto(box).setOnClickListener { popx.clear() }
                AppStyle.TextView1(main, getString(R.string.are_you_sure_to_quit_the_game_), Gravity.CENTER, View.TEXT_ALIGNMENT_CENTER, fontsize_resource = R.dimen.app_text_large2).also {
                    val layoutparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).also {
                        it.setMargins(0, Main.dp2px(7), 0,0)
                    }
                    container.addView(it, layoutparams)
                }
                LinearLayout(main).also { row ->
                    row.orientation = LinearLayout.HORIZONTAL
                    row.gravity = Gravity.CENTER_HORIZONTAL
                    val height = Main.dp2px(60)
                    row.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height).also {
                        it.setMargins(0, Main.dp2px(20), 0, 0)
                    }
                    container.addView(row)
                    PJPop.PopButton(main, getString(R.string.quit), 1).also { bt ->
                        bt.setOnClickListener {
                            main.sound_pop?.start()
                            back()
                        }
                        row.addView(bt, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT).also { it.weight = 1f })
                    }
                    PJPop.PopButton(main, getString(R.string.resume__play), 1).also { bt ->
                        bt.setOnClickListener {
                            main.sound_pop?.start()
                            popx.clear()
                        }
                        row.addView(bt, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT).also { it.weight = 1f; it.setMargins(Main.dp2px(10), 0, 0, 0) })
                    }
                }
            }
        }
        popx.show(confirm_quit_box!!)
    }
    /**
     * Sends a score when one is pending or the name box is open, taking the typed name when the
     * box is visible and main.name otherwise, then clears the pending score; the name box is
     * hidden in every case.
     */
    private fun score_submit()
    {
        if (score_to_submit != 0 || namebox.visibility == View.VISIBLE)
        {
            val name = if (namebox.visibility == View.VISIBLE) nametext.text.toString() else main.name
            main.user_set(name, score_to_submit)
            score_to_submit = 0
            main.hide_keyboard()
        }
        namebox.visibility = View.GONE
    }
    private fun youwin(){
        setmsg(R.string.you_win_, msg_ani_youwin)
    }
    /**
     * Makes the board a square fitting the view: side = max(240, min(width, height - 100)) times
     * p, e.g. 1080x1920 gives min(1080, 1820) = 1080, and 0.96 of that is 1036. The layout is
     * changed only when the value differs, and the fragment's view must exist when this runs.
     */
    private fun boardbox_fixsize(p:Float = 0.96f)
    {
        val parentview = view!!;
        val max_w = Math.min(parentview.width, parentview.height - 100 ).coerceAtLeast(240)
        val target_w = (max_w * p).toInt()
        if (target_w != boardbox_maxw)
        {
            ConstraintSet().also {
                it.clone(boardcover)
                it.constrainMaxWidth(boardbox.id, target_w)
                it.applyTo(boardcover)
                boardbox_maxw = target_w
               Log.i(this::class.simpleName, "boardbox_fixsize: max width = ${target_w}");
            }
        }
    }

    /**
     * Places 7 vertical and 7 horizontal guidelines at 1/8 through 7/8, then one box for each
     * playable square, constrained between the guidelines of its column and row. The early return
     * stops a second call on the same view from adding the squares twice.
     */
    private fun boardgrid_init() {
        if (boardbox.childCount > 0) return;

        val vguides = ArrayList<Guideline>(7).apply { for (i in 0..6) { add(Guideline(main).also { it.id = View.generateViewId() }) } }
        val hguides = ArrayList<Guideline>(7).apply { for (i in 0..6) { add(Guideline(main).also { it.id = View.generateViewId() }) } }

        itemboxlist.clear()
        itemlist.clear()
        decorationlist.clear()
        scoreup_textlist.clear()

        ConstraintSet().also {
            for ((i, guide) in vguides.withIndex())
            {
                guide.layoutParams = ConstraintLayout.LayoutParams(0, ConstraintLayout.LayoutParams.MATCH_PARENT)
                boardbox.addView(guide)
                it.create(guide.id, ConstraintSet.VERTICAL_GUIDELINE)
                it.setGuidelinePercent(guide.id, (.0f + i + 1)/8)
                hguides[i].also { it1 ->
                    it1.layoutParams = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0)
                    boardbox.addView(it1)
                    it.create(it1.id, ConstraintSet.HORIZONTAL_GUIDELINE)
                    it.setGuidelinePercent(it1.id, (.0f + i + 1)/8)
                }
            }
            it.applyTo(boardbox)
        }


        val margin = Main.dp2px(3)

        // 32 playable squares: four per row on an 8x8 grid, column offset alternating by row
        var j=0
        var k=1
        var c=0
        val dragcallback = BoardItemBoxOnDrag()
        // Rows hold four squares: even rows use columns 1, 3, 5, 7 and odd rows 0, 2, 4, 6. E.g.
        // square 5 is in row 1 with c = 1, so k = 2 and it spans the guidelines at 2/8 and 3/8;
        // inside the ConstraintSet lambda, c names the set and shadows the counter.
        for (i in 0..31)
        {
            XItemBox(main).also {
                it.id = View.generateViewId()
                it.tag = i
                it.setPadding(margin,margin, margin, margin)
                it.setOnDragListener(dragcallback)
                it.setOnClickListener(BoardItemBoxOnClick())
                itemboxlist.add(it)
                boardbox.addView(it, ConstraintLayout.LayoutParams(0,0))

                ConstraintSet().also { c ->
                    c.connect(it.id, ConstraintSet.LEFT, if (k==0) ConstraintSet.PARENT_ID else vguides[k-1].id, ConstraintSet.LEFT)
                    c.connect(it.id, ConstraintSet.RIGHT, if (k==7) ConstraintSet.PARENT_ID else vguides[k].id, ConstraintSet.RIGHT)
                    c.connect(it.id, ConstraintSet.TOP, if (j==0) ConstraintSet.PARENT_ID else hguides[j-1].id, ConstraintSet.TOP)
                    c.connect(it.id, ConstraintSet.BOTTOM, if (j==7) ConstraintSet.PARENT_ID else hguides[j].id, ConstraintSet.BOTTOM)
                    c.applyTo(boardbox)
                }
            }
            c++
            k += 2
            if (c >= 4){j++; k= if (j%2 == 0) 1 else 0; c=0 }
        }

    }

    /**
     * Handles drops on squares: ACTION_DROP shows the dragged piece again and moves it through
     * setdragto when it lands on a valid square. ACTION_DRAG_ENDED reaches every square, so only
     * the drag's source square shows its piece again. Returning true, ACTION_DRAG_STARTED
     * included, keeps each square receiving the drag's events.
     */
    inner class BoardItemBoxOnDrag: View.OnDragListener
    {
        override fun onDrag(view: View, event: DragEvent): Boolean{
            when (event.action) {
                DragEvent.ACTION_DRAG_ENTERED -> {}
                DragEvent.ACTION_DRAG_ENDED -> {
                    if ((view.tag as? Int ?: -1) == dragfrom && view is XItemBox) view.item?.visibility = View.VISIBLE
                }
                DragEvent.ACTION_DRAG_EXITED -> {}
                DragEvent.ACTION_DRAG_LOCATION -> {}
                DragEvent.ACTION_DRAG_STARTED -> {}
                DragEvent.ACTION_DROP -> {
                    val to = view.tag as? Int ?: -1
                    val dragview = event.localState as View
                    dragview.visibility = View.VISIBLE
                    if (view !is XItemBox || to < 0 || to >= hoscore.board.size) {
                        return false
                    }
                    Log.i(this@F_play::class.simpleName, "MyDragListener: DRAG_DROP -------------- ${view.tag}")
                    setdragto(to)
                }
                else -> {}
            }
            return true
        }
    }

    /**
     * Records the drag source, then selects it through setwalkfrom; when another square is already
     * selected, a piece of a different player is refused.
     */
    private fun setdragfrom(idx: Int):Boolean{
        if (idx in 0 until hoscore.board.size) {
            dragfrom = idx;
            if (walkfrom >= 0 && hoscore.board[walkfrom].player != hoscore.board[idx].player) return false
            return setwalkfrom(idx)
        }
        return false
    }

    /**
     * Completes a drag: the target must be an empty board square and both a drag source and a
     * selection must exist. If the drag source is not the current selection, it is selected first
     * without redrawing highlights, and then the walk runs; dragfrom is cleared on every path.
     */
    private fun setdragto(idx: Int): Boolean
    {
        if (idx !in 0 until hoscore.board.size || hoscore.board[idx].player != 0 || dragfrom < 0 || walkfrom < 0) {
            dragfrom = -1
            return false
        }
        if (idx == dragfrom){if (idx != walkfrom) setwalkto(idx)}
        else{
            if (walkfrom != dragfrom){if (!setwalkfrom(dragfrom, false)) return false}
            setwalkto(idx)
        }
        dragfrom = -1
        return true
    }

    /**
     * Selects a piece to move: it must belong to the player whose turn it is, be in the turn's
     * lock list when that list is not empty, and be in the turn's walkable list. Its targets come
     * from hoscore.getwalktolist. With setstatenow the targets are painted first, clearing older
     * highlights, and then the source and the other walkable pieces are layered on.
     */
    fun setwalkfrom(idx: Int, setstatenow: Boolean = true): Boolean
    {
        Log.i(this::class.simpleName, "setwalkfrom: ${idx} // LOCKLIST = ${hoscore.turn_walklocklist}")
        if (idx !in 0 until hoscore.board.size || hoscore.board[idx].player < 1 || hoscore.board[idx].player > 2) return false
        if (hoscore.board[idx].player != hoscore.turn) { Log.i(this::class.simpleName, "setwalkfrom: CANNOT WALK, IT'S NOT PLAYER ${hoscore.board[idx].player} TURN! [TURN=${hoscore.turn}]"); return false }
        if (hoscore.turn_walklocklist.isNotEmpty() && !hoscore.turn_walklocklist.contains(idx)) {Log.i(this::class.simpleName, "setwalkfrom: CANNOT WALK, [${idx}] IS NOT IN LOCK-LIST ${hoscore.turn_walklocklist}"); return false }
        if (!hoscore.turn_walkableindexlist.contains(idx)) {Log.i(this::class.simpleName, "setwalkfrom: CANNOT WALK, [${idx}] IS NOT IN WALK-ABLE-LIST ${hoscore.turn_walkableindexlist}"); return false }

        walkfrom = idx
        canwalktolist = hoscore.getwalktolist(hoscore.board, idx).map { it.to }

        if (setstatenow)
        {
            decoration(canwalktolist, drawablebg = R.drawable.itembox_canwalkto)
            decoration(listOf(walkfrom), drawablebg = R.drawable.itembox_walkfrom, clearexist = false)
            val walkable = hoscore.turn_walkableindexlist.filter { it != walkfrom && !canwalktolist.contains(it) }
            decoration(walkable, drawablebg = R.drawable.itembox_walkable, clearexist = false)
            Log.i(this::class.simpleName, "_setdragfrom: ${idx}: canwalktolist = ${canwalktolist}")
        }
        return true
    }
    /**
     * Clears the selection before walk_act, so that walk_act can select the same piece again when
     * a capture must continue.
     */
    private fun setwalkto(idx: Int){
        if (idx in 0 until hoscore.board.size && walkfrom in 0 until hoscore.board.size && idx != walkfrom) {
            val res = hoscore.walk(hoscore.board, walkfrom, idx)
            Log.i(this::class.simpleName, "setwalkto: $walkfrom -> $idx // $res")
            canwalktolist = empty_list_of_int
            walkfrom = -1
            walk_act(res)
        }
    }
    /**
     * Moves only the piece view between square boxes and retags it with its new square;
     * hoscore.board is left to the caller, and it returns when the source box holds no piece.
     */
    private fun move(from: Int, to: Int)
    {
        Log.i(this::class.simpleName, "move: $from -> $to")
        if (from < 0 || to < 0 || from >= hoscore.board.size || to >= hoscore.board.size || from == to) return

        val frombox = itemboxlist[from]
        val tobox = itemboxlist[to]
        val fromitem = frombox.item ?: return
        frombox.removeView(fromitem)
        tobox.addView(fromitem, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        fromitem.tag = to
        fromitem.visibility = View.VISIBLE
    }

    /**
     * Piece image chosen by player and super flag; a player other than 1 or 2 gets resource 0,
     * which shows no image.
     */
    class XItem(context: Context, var player: Int, var issuper: Boolean): AppCompatImageView(context){
        companion object{
            val imgresources = mapOf(
                    1 to mapOf(false to R.drawable.item_black, true to R.drawable.item_black2),
                    2 to mapOf(false to R.drawable.item_white, true to R.drawable.item_white2))
        }
        init{
            adjustViewBounds = true
            scaleType = ImageView.ScaleType.FIT_CENTER
            set(player, issuper)
        }
        fun set(player: Int, issuper: Boolean)
        {
            this.player = player
            this.issuper = issuper
            val imgres = imgresources.get(player)?.get(issuper) ?: 0
            setImageResource(imgres)
        }
        fun setsuper(issuper: Boolean = true){set(player, issuper)}
    }

    /**
     * Moves the selected piece to the tapped square only when that square is one of its current
     * targets.
     */
    inner class BoardItemBoxOnClick:View.OnClickListener{
        override fun onClick(view: View?) {
            val to = view?.tag as? Int ?: return
            if (to >= 0 && canwalktolist.contains(to))
            {
                if (walkfrom < 0 || walkfrom >= hoscore.board.size) return

                setwalkto(to)
            }
        }
    }
    /**
     * On ACTION_DOWN, tries to select the touched piece; on success it starts a platform drag
     * carrying the piece view as local state (read back on ACTION_DROP) and hides the piece.
     * startDragAndDrop needs API 24 and startDrag is used below that. Only accepted touches are
     * consumed.
     */
    val xItemOntouch = View.OnTouchListener { view, event ->
        val boxidx = view.tag as? Int ?: -1
        Log.i(this::class.simpleName, "BoardItemOntouch: BOX $boxidx")
        if (event.action == MotionEvent.ACTION_DOWN && setdragfrom(boxidx))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                view.startDragAndDrop(ClipData.newPlainText("", ""), View.DragShadowBuilder(view), view, 0)
            }
            else {
                view.startDrag(ClipData.newPlainText("", ""), View.DragShadowBuilder(view), view, 0)
            }
            view.visibility = View.INVISIBLE
            return@OnTouchListener true
        }
        return@OnTouchListener false
    }

    /**
     * item returns the first child that is a piece view, or null when the square is empty.
     */
    class XItemBox(context: Context): RelativeLayout(context){
        val item : XItem?
        get(){
            forEachIndexed { _, view -> if (view is XItem) return view }
            return null
        }
    }

    /**
     * Starts or continues a game in mode 1 or 2 and returns false for any other mode. With reset
     * the board is rebuilt and the turn becomes 0, which forces a random first player, since
     * Random.nextInt(2)+1 gives 1 or 2. Without reset hoscore's turn is kept and drawn at random
     * only when it is not 1 or 2.
     */
    fun startgame(mode: Int, reset: Boolean = true): Boolean {
        if (mode >= 1 && mode <= 2) {
            Log.i(this::class.simpleName, "setmode: $mode +++++++++++++")

            main.sound_start?.start()

            requireView().findViewById<ScrollView>(R.id.scrollview).scrollTo(0,0)
            if (mode == 2){
                title2.setText(R.string.play_with_friend)
            }
            else if (mode == 1 && ai_enable){
                title2.setText(R.string.play_with_ai)
            }
            else if (mode == 1 && ai_enable == false){
                title2.setText(R.string.play_with_bot_no_ai_)
            }
            else {
                title2.text = "??????"
            }
            hoscore.mode = mode
            this.mode = mode

            var turn = if (reset) {reset(); 0} else {hoscore.turn}
            if (turn !in 1..2){turn = Random.nextInt(2)+1}
            setturn(turn)
            playing = true
            playbt.visibility = View.GONE
            return true
        }
        return false
    }

    /**
     * Hands the turn to player 1 or 2: a player with no legal move loses at once through
     * endgame(diffplayer(turn)). Otherwise the selection is cleared, a lone locked piece is
     * preselected or all movable pieces are highlighted, and in mode 1 player 2's move is
     * scheduled.
     */
    private fun setturn(turn: Int){
        if (turn >=1 && turn <=2)
        {
            hoscore.turn = turn

            if (mode == 2){
                setmsg(R.string.player_x_s_turn, turn)
            }
            else if (mode == 1 && turn == 1){
                setmsg(R.string.your_turn)
            }
            else if (mode == 1 && turn == 2){
                setmsg(R.string.ai_s_turn)
            }
            else {
                setmsg(R.string.error_)
            }

            if (hoscore.turn_walkablelist.size == 0)
            {
                endgame(diffplayer(turn))
                return;
            }

            walkfrom = -1
            dragfrom = -1
            canwalktolist = empty_list_of_int

            if (hoscore.turn_walklocklist.size == 1)
            {
                setwalkfrom(hoscore.turn_walklocklist[0])
            }
            else {
                decoration(hoscore.turn_walkableindexlist, drawablebg = R.drawable.itembox_walkable)
            }

            print("Play: setturn: ${turn} // walkable: ${hoscore.turn_walkableindexlist} // walklock = ${hoscore.turn_walklocklist}")


            if (turn ==2 && hoscore.mode == 1)
            {
                if (ai_enable) ai_walk_delay() else bot_walk_delay()
            }
        }
    }

    /**
     * Plays out one walk: it moves the view, removes a captured piece (its view stays in itemlist
     * for reuse), scores and promotes. Then it either keeps the turn for a continuing capture,
     * ends a drawn game or passes the turn. In mode 1 points won by player 2 count negative; in
     * mode 2 all points count positive.
     */
    private fun walk_act(res: HosCore.BoardWalkHist){
        Log.i(this::class.simpleName, "walk_act: LOCKLIST: ${hoscore.turn_walklocklist}")
        main.sound_move?.start()

        // Scrolls to the top only when the whole board fits inside the scroll view's height.
        if (requireView().findViewById<ScrollView>(R.id.scrollview).height.toFloat() > boardbox.y + boardbox.height)
        {
            requireView().findViewById<ScrollView>(R.id.scrollview).scrollTo(0,0)
        }

        if (res.from < 0 || res.to < 0) return
        move(res.from, res.to)
        val playersign = if (mode!=2 && hoscore.board[res.to].player != 1) -1 else 1
        if (res.eat >=0 && res.eat < itemboxlist.size)
        {
            val eatbox = itemboxlist[res.eat]
            val eatitem = eatbox.item
            if (eatitem != null)
            {
                eatbox.removeView(eatitem)
                // Writing the eat score as E, a chain of two captures scores E at the first eaten
                // square, then E again and, 300 ms later, a bonus of 2E at the landing square.
                val base = if (res.eatsuper) AppVal.score_eat_super else AppVal.score_eat
                val add = base * playersign
                scoreup(add, res.eat)
                eat_bonus.let {
                    if (it != 0)
                    {
                        val bonus_score = add + it
                        eat_bonus = 0
                        Handler(main.mainLooper).postDelayed({scoreup(bonus_score, res.to)}, 300)
                    }
                }
            }
        }

        if (res.gosuper)
        {
            itemboxlist[res.to].item?.setsuper()
        }

        // the same piece must keep eating: stay on the current turn
        if (res.eat >= 0 && hoscore.turn_walklocklist.size == 1 && hoscore.turn_walklocklist[0] == res.to)
        {
            // The pending bonus equals this capture's signed score; in mode 1 player 2 continues
            // through the local bot even when ai_enable is set.
            eat_bonus = (if (res.eatsuper) AppVal.score_eat_super else AppVal.score_eat) * playersign
            if (hoscore.mode == 1 && hoscore.board[res.to].player == 2)
            {
                bot_walk_delay();
            }
            else {
                setwalkfrom(res.to)
            }
        }
        else
        {
            eat_bonus = 0
            if (hoscore.isdraw(hoscore.board))
            {
                endgame(0)
            }
            else {
                changeturn()
            }
        }
    }

    /**
     * Waits 500 ms and moves only if it is still player 2's turn and this fragment is still the
     * current one, so undo or leaving the screen cancels the move.
     */
    private fun bot_walk_delay(){
        bothandler?.postDelayed({if (hoscore.turn == 2 && main.curfragment == this) bot_walk()}, 500)
    }
    /**
     * Plays the move hoscore.botwalk picks within the lock list; when none exists, the side to
     * move loses.
     */
    private fun bot_walk(){
        val res = hoscore.botwalk(hoscore.board, hoscore.turn, hoscore.turn_walklocklist)
        if (res == null)
        {
            endgame(diffplayer(hoscore.turn))
            return;
        }
        val walkres = hoscore.walk(hoscore.board, res.from, res.to)
        walk_act(walkres)
    }

    /**
     * Waits 2 s before the game's first move and 1 s afterwards, with the same turn and
     * current-fragment check as the bot.
     */
    private fun ai_walk_delay(){
        var wait = if (hoscore.walkhist.size == 0) 2000L else 1000L
        bothandler?.postDelayed({if (hoscore.turn == 2 && main.curfragment == this) ai_walk(hoscore.board, 2)}, wait)
    }
    /**
     * Player for whom the pending server request was sent; ai_walk_act mirrors squares when it is
     * 1.
     */
    var ai_walk_player = -1
    /**
     * Matches answers such as "12>16e14", giving from 12 and to 16; the optional capture part is
     * not read.
     */
    val ai_walk_regex = "([0-9]+)>([0-9]+)(e[0-9]+)?".toRegex()
    /**
     * Sends the board to the server as seen from player 2, flipping it first for player 1; the
     * success and failure callbacks both go to ai_walk_act, which decides what the text holds.
     */
    private fun ai_walk(board: List<HosCore.BoardItem>, player: Int){
        ai_walk_player = player
        val board_encoded = hoscore.boardkey_encode(if (player==1) hoscore.flip(board) else board)
        Log.i(this::class.simpleName, "ai_walk: botwalk.player2.ajax.php?key=${board_encoded}");
        PJAsyncHttpRequest(main, "${AppVal.host}/botwalk.player2.ajax.php?key=${PJTool.urlencode(board_encoded)}", PJAsyncHttpRequest.Method.GET, { ai_walk_act(it) }, { ai_walk_act(it) }).send()
    }
    /**
     * Ignores answers that arrive after leaving the screen; an answer that does not parse as JSON
     * falls back to the local bot.
     */
    private fun ai_walk_act(txt: String)
    {
        if (main.curfragment != this) return

        val jsonobj = PJTool.jsonResponse(txt, true);
        if (jsonobj == null)
        {
            Log.e(this::class.simpleName, "ai_walk_act: ERROR: $txt")
            bot_walk()
            return
        }
        else
        {
            Log.i(this::class.simpleName, "ai_walk_act: $jsonobj");
            val walkres = jsonobj.optString("walk", "");
            val walkres_match = ai_walk_regex.matchEntire(walkres)
            var from: Int;var to: Int
            // groupValues holds the whole match plus one entry for each group, with "" for an
            // unmatched optional group, so any match has 4 entries; the mirror maps 0 to 31 and 5
            // to 26.
            if (walkres_match != null && walkres_match.groupValues.size >= 3)
            {
                from = walkres_match.groupValues[1].toInt()
                to = walkres_match.groupValues[2].toInt()
                // the server answers from player 2's side; mirror the squares for player 1
                if (ai_walk_player == 1){ from = 31 - from; to = 31 - to}
            }
            else
            {
                // An answer that does not match falls back to the local bot, as an unusable reply does.
                bot_walk()
                return
            }

            print("Play: _ai_walk_act: AI WALK: $from -> $to")
            // The server's move follows the same walk and walk_act path as a move made by touch.
            walk_act(hoscore.walk(hoscore.board, from, to))
        }
    }

    /**
     * Saves the board key, turn, lock list and score as one JSON string, e.g. turn 2 with lock
     * list [14]; apply() writes in the background.
     */
    private fun playstate_save(){
        val jsonobj = JSONObject()
        jsonobj.put("board", hoscore.boardkey_encode(hoscore.board))
        jsonobj.put("turn", hoscore.turn)
        jsonobj.put("turn_walklocklist", JSONArray(hoscore.turn_walklocklist))
        jsonobj.put("score", score)
        Log.i(this::class.simpleName, "playstate_save: $jsonobj");
        with(main.getSharedPreferences(main.sharedpreferences_name, Context.MODE_PRIVATE).edit())
        {
            putString("playstate", jsonobj.toString())
            apply()
        }

    }
    /**
     * Overlays a saved game: the board is decoded into hoscore.board in place, reset(false)
     * rebuilds the piece views from it without resetting hoscore, and then the turn, the score and
     * the lock list are restored. It returns true only when a saved object was decoded.
     */
    private fun playstate_load():Boolean{
        val jsonstr = main.getSharedPreferences(main.sharedpreferences_name, Context.MODE_PRIVATE).getString("playstate", "")
        Log.i(this::class.simpleName, "playstate_load: $jsonstr");
        if (!jsonstr.isNullOrEmpty())
        {
            val jsonobj = PJTool.json_decode_to_object(jsonstr)
            if (jsonobj != null)
            {
                hoscore.boardkey_decode(jsonobj.optString("board", ""), hoscore.board)
                // reset(false) sets the score to 0, which is why the saved score is applied after
                // it.
                reset(false)
                setturn(jsonobj.optInt("turn", 1))
                scoreset(jsonobj.optInt("score", 0))
                jsonobj.optJSONArray("turn_walklocklist")?.let {
                    hoscore.turn_walklocklist.clear()
                    val len = it.length()
                    for (i in 0..len-1){hoscore.turn_walklocklist.add(it.optInt(i))}
                }
                return true
            }
        }
        return false
    }
    private fun playstate_remove(){
        main.getSharedPreferences(main.sharedpreferences_name, Context.MODE_PRIVATE).edit().remove("playstate").apply()
    }

    /**
     * Takes back the last mover's run of moves, a capture chain included; in mode 1, after an AI
     * move, the player's own preceding moves go too, so player 1 moves next. E.g. movers
     * [1,2,1,1,2,2] give 2 AI moves plus 2 of player 1, so 4 are undone and the turn goes to
     * walkhist[2].player = 1. Returns false when there is no history.
     */
    fun undo(): Boolean{
        if(hoscore.walkhist.size == 0) return false;

        val recentestplayer = hoscore.walkhist[hoscore.walkhist.size-1].player
        var total = 1
        var idx = hoscore.walkhist.size - 2
        while (idx >= 0 && hoscore.walkhist[idx].player == recentestplayer)
        {
            total += 1
            idx -= 1
        }

        // against the AI, also take back the player's own moves that led to the AI's turn
        if (hoscore.mode == 1 && recentestplayer == 2)
        {
            while (idx >= 0 && hoscore.walkhist[idx].player == 1)
            {
                total += 1
                idx -= 1
            }
        }
        if(total >= hoscore.walkhist.size) total = hoscore.walkhist.size
        var targetplayer = hoscore.walkhist[hoscore.walkhist.size - total].player

        // Undoes newest first: each piece returns to its source, a captured piece comes back for
        // the opponent in hoscore and as a parentless pooled view, and the moved piece's super
        // flag goes back to its value before the move.
        for (i in hoscore.walkhist.size-1 downTo hoscore.walkhist.size - total)
        {
            val hist = hoscore.walkhist[i]
            Log.i(this::class.simpleName, "undo: ${hist}")
            hoscore.board[hist.from].setfromitem(hoscore.board[hist.to])
            hoscore.board[hist.to].setempty()
            move(hist.to, hist.from)

            if (hist.eat >= 0)
            {
                hoscore.board[hist.eat].set(diffplayer(hist.player), hist.eatsuper)
                var restore_item: XItem? = null
                for (item in itemlist){if (item.parent == null){restore_item=item;break}}
                restore_item?.let {
                    it.tag = hist.eat
                    it.set(diffplayer(hist.player), hist.eatsuper)
                    itemboxlist[hist.eat].addView(it)
                }
            }
            hoscore.board[hist.from].issuper = hist.issuper
            itemboxlist[hist.from].item?.setsuper(hist.issuper)
        }

        // Drops the undone entries from the history before handing the turn back.
        hoscore.walkhist.subList(hoscore.walkhist.size - total, hoscore.walkhist.size).clear()

        setturn(targetplayer)
        return true
    }

    /**
     * Rebuilds every piece view from hoscore.board and optionally resets hoscore first: all views
     * are detached, backgrounds cleared, pooled views reused in order and new ones (with the touch
     * listener) made when the pool runs out. The score, bonus and selection are reset.
     */
    private fun reset(resethoscore: Boolean = true)
    {
        if (resethoscore){hoscore.reset()}

        for (item in itemlist){if (item.parent != null) (item.parent as ViewGroup).removeView(item)}
        var j = 0;
        for (i in 0 until itemboxlist.size)
        {
            val boarditem = hoscore.board[i]
            val itembox = itemboxlist[i]
            itembox.setBackgroundColor(Color.TRANSPARENT)
            if (boarditem.player < 1 || boarditem.player > 2) continue
            val item = if (j < itemlist.size) itemlist[j].also { item->item.set(boarditem.player, boarditem.issuper) }
            else XItem(main, boarditem.player, boarditem.issuper).also {item->
                item.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                itemlist.add(item)
                item.setOnTouchListener(xItemOntouch)
            }
            itembox.addView(item)
            item.tag = i;
            j+=1
        }
        scoreset(0)
        eat_bonus = 0
        walkfrom = -1;dragfrom = -1
        canwalktolist = empty_list_of_int
    }

    /**
     * Shows a message with the default slide-in unless another animation is given.
     */
    private fun setmsg(msg: String, ani: Animation = setmsg_ani)
    {
        msgbox.text = msg
        msgbox.startAnimation(ani)
    }

    // an Animation as first argument is used for the message instead of being a format argument
    private fun setmsg(id: Int, vararg x: Any)
    {
        if (x.size > 0 && x[0] is Animation)
        {
            // E.g. setmsg(R.string.you_win_, msg_ani_youwin) formats the string with no arguments
            // and plays the pulse.
            setmsg(getString(id, *x.copyOfRange(1, x.size)), x[0] as Animation)
        }
        else
        {
            setmsg(getString(id, *x))
        }
    }

    /**
     * Swaps 1 and 2; any other turn value is left unchanged.
     */
    private fun changeturn(){
        if (hoscore.turn == 1){setturn(2)}
        else if (hoscore.turn == 2){setturn(1)}
    }

    /**
     * Ends a game with 0 for a draw or the winning player's number: it stores the result in main,
     * shows the message, clears highlights, stops play and deletes the saved game. A win adds a
     * score for each of the winner's remaining pieces, shown 300 ms apart and skipped if a new
     * game has started. The total is then pushed to the range the result requires and submitted in
     * mode 1.
     */
    private fun endgame(result: Int){
        main.lastresult = result

        if (result == 2){
            main.sound_lose?.start()
        }
        else{
            main.sound_end?.start()
        }

        if (result == 0){
            setmsg(R.string.drawn_)
        }
        else if (mode == 2 && result in 1..2)
        {
            setmsg(R.string.player_x_wins_, result)
        }
        else if (mode == 1 && result == 1){
            youwin()
        }
        else if (mode == 1 && result == 2){
            setmsg(R.string.ai_wins_)
        }
        else{
            setmsg(R.string.error_)
        }

        cleardecoration()

        playing = false
        playstate_remove()

        var endgame_score = score
        if (result == 1 || result == 2){
            val signscore = if (result == 1) 1 else -1
            var i = 0
            for ((idx, item) in hoscore.board.withIndex()){
                if (item.player == result)
                {
                    i+=1
                    val score_item = (if (item.issuper) AppVal.score_itemleft_super else AppVal.score_itemleft) * signscore
                    endgame_score += score_item
                    Handler(main.mainLooper).postDelayed({if (!playing) scoreup(score_item, idx)}, i*300L);
                }
            }

            sendwalkhist(result)
        }

        // a win ends at 100 or more, a loss at -100 or less, a draw at 0
        val endgame_score_add = if (result == 1 && endgame_score < 100) (100 - endgame_score) else (if (result == 2 && endgame_score > -100) (-100 - endgame_score) else (if (result == 0 && endgame_score != 0) -endgame_score else 0) )
        // E.g. player 1 winning with 70 adds 30 to reach 100; the AI winning with -40 adds -60; a
        // win at 150 adds nothing.
        if (endgame_score_add != 0){
            endgame_score += endgame_score_add
            scoreup(endgame_score_add)
        }

        playbt.visibility = View.VISIBLE

        // Without a stored name the score waits in score_to_submit and the name box opens, and
        // score_submit sends it later; with a name it is sent now.
        if (mode == 1)
        {
            if (main.name.isEmpty())
            {
                score_to_submit = endgame_score
                namebox.visibility = View.VISIBLE
                nametext.setText(main.name)
            }
            else
            {
                score_to_submit = 0
                main.user_set(null, endgame_score)
            }
        }
    }

    /**
     * Uploads the move history only when player 1 made at least 8 moves from squares 0-7 or player
     * 2 at least 8 from squares 24-31, and never after an AI win in mode 1. Moves are joined by
     * commas as player:from>to, with player+2 for super pieces and eN after a capture, e.g.
     * "1:9>13,4:22>18e14".
     */
    private fun sendwalkhist(result: Int){
        var sendp1 = 0
        var sendp2 = 0
        for (hist in hoscore.walkhist)
        {
            if (hist.from < 8){sendp1 += 1}
            else if (hist.from >= 24){sendp2 += 1}
        }

        if (sendp2 < 8 && sendp1 < 8)
        {
            Log.w(this::class.simpleName, "sendwalkhist: skip, walkhist is not fully walking")
            return
        }

        if (hoscore.mode == 1 && result == 2){return}

        var walkhist_str = ""
        for (hist in hoscore.walkhist)
        {
            if (walkhist_str != ""){walkhist_str += ","}
            walkhist_str += (if (hist.issuper){hist.player+2}else{hist.player}).toString() + ":" + hist.from.toString() + ">" + hist.to.toString()
            if (hist.eat >= 0){ walkhist_str += "e" + hist.eat.toString()}
        }
        var params = "mode=${hoscore.mode}"
        params += "&result=${result}"
        params += "&walkhist=${PJTool.urlencode(walkhist_str)}"
        PJAsyncHttpRequest(main, "${AppVal.host}/walkhist-add.ajax.php", PJAsyncHttpRequest.Method.POST, {
            res-> Log.i(this::class.simpleName, "sendwalkhist: $res")
        }, {
            msg-> Log.e(this::class.simpleName, "sendwalkhist: ERROR $msg")
        }).send(params)
        Log.i(this::class.simpleName, "sendwalkhist: mode=${mode}, result=${result}, walkhist=${walkhist_str}");
    }

    /**
     * Returns the opponent of 1 or 2, and 0 for any other value.
     */
    private fun diffplayer(player: Int): Int{
        return if (player == 1) 2 else if (player == 2) 1 else 0
    }

    /**
     * Adds to the score and animates only for a valid square, so the default -1 changes the score
     * silently.
     */
    private fun scoreup(score: Int, ani_at: Int = -1){
        scoreset(this.score + score)
        if (ani_at >= 0 && ani_at < hoscore.board.size) scoreup_ani(score, ani_at)
    }
    /**
     * Shows the score with grouping, e.g. 12345 as 12,345 in a locale that uses commas, and in the
     * down color while negative.
     */
    private fun scoreset(score: Int){
        this.score = score
        scoretext.text = scoreformat.format(this.score)
        scoretext.setTextColor(ContextCompat.getColor(main, if (this.score<0){R.color.scoredown_color}else{R.color.text}))
    }
    /**
     * Floats a signed score over a square: it reuses the first hidden text view or adds a new one
     * to boardbox, centers it by tying all four sides to the square's box, and runs the animation
     * pooled at the same index.
     */
    private fun scoreup_ani(score: Int, at: Int)
    {
        var idx = -1
        // With an empty pool the range is empty and idx stays -1, so a new view is made.
        for (i in 0..scoreup_textlist.size-1){ if (scoreup_textlist[i].visibility == View.GONE) {idx = i; break} }
        var scoreuptextview: TextView
        if (idx >= 0)
        {
            Log.i(this::class.simpleName, "scoreup_ani: textview [recycling][${idx}/${scoreup_textlist.size}]");
            scoreuptextview = scoreup_textlist[idx]
            scoreuptextview.visibility = View.VISIBLE
        }
        else
        {
            idx = scoreup_textlist.size
            Log.i(this::class.simpleName, "scoreup_ani: textview [create new][${idx}/${scoreup_textlist.size}]");
            scoreuptextview = AppStyle.TextView1(main, fontsize_resource = R.dimen.app_text_large1)
            scoreup_textlist.add(scoreuptextview)
            scoreuptextview.id = View.generateViewId()
            boardbox.addView(scoreuptextview, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT));
        }

        itemboxlist[at].also {
            if (score > 0){
                scoreuptextview.text = "+${score}";
                scoreuptextview.setTextColor(ContextCompat.getColor(main, R.color.scoreup_color))
            }
            else{
                scoreuptextview.text = "${score}";
                scoreuptextview.setTextColor(ContextCompat.getColor(main, R.color.scoredown_color))
            }
            ConstraintSet().also {c->
                c.connect(scoreuptextview.id, ConstraintSet.LEFT, it.id, ConstraintSet.LEFT)
                c.connect(scoreuptextview.id, ConstraintSet.RIGHT, it.id, ConstraintSet.RIGHT)
                c.connect(scoreuptextview.id, ConstraintSet.TOP, it.id, ConstraintSet.TOP)
                c.connect(scoreuptextview.id, ConstraintSet.BOTTOM, it.id, ConstraintSet.BOTTOM)
                c.constrainWidth(scoreuptextview.id, ConstraintSet.WRAP_CONTENT);c.constrainHeight(scoreuptextview.id, ConstraintSet.WRAP_CONTENT)
                c.applyTo(boardbox)
            }
        }

        // one animation per text view slot, hiding that text view when it ends
        if (idx >= scoreup_anilist.size)
        {
            AnimationSet(true).also {
                it.duration = 1000
                // Over 1 s the text rises 50 dp, doubles in size and fades out; the listener
                // captures this slot's idx and hides only that view.
                it.addAnimation(TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, -Main.dp2px(50).toFloat()));
                it.addAnimation(ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f))
                it.addAnimation(AlphaAnimation(1.0f, 0.0f))
                it.setAnimationListener(object :Animation.AnimationListener{
                    override fun onAnimationStart(p0: Animation?) {

                    }

                    override fun onAnimationEnd(p0: Animation?) {
                        scoreup_textlist[idx].visibility = View.GONE
                    }

                    override fun onAnimationRepeat(p0: Animation?) {
 
                    }

                })
                scoreup_anilist.add(it)
            }
        }

        scoreuptextview.run{startAnimation(scoreup_anilist[idx])}
    }
    /**
     * Clears the background of every highlighted square and forgets them all.
     */
    private fun cleardecoration()
    {
        for (item in decorationlist) {itemboxlist[item.key].setBackgroundColor(Color.TRANSPARENT)}
        decorationlist.clear()
    }
    /**
     * Paints each listed square with the drawable when one is given, else the color when it is not
     * -1, else no background, and records it. With clearexist, highlights not in the new list are
     * cleared: e.g. {3,5} with [5,9] leaves {5,9}. Without it, marks are layered onto the current
     * set.
     */
    private fun decoration(indexs: List<Int>, bgcolor: Int = -1, drawablebg: Int = 0, clearexist: Boolean =true)
    {
        for (i in indexs) {
            if (drawablebg > 0) itemboxlist[i].setBackgroundResource(drawablebg)
            else if (bgcolor > -1) itemboxlist[i].setBackgroundColor(bgcolor)
            else itemboxlist[i].setBackgroundResource(0)
            decorationlist.put(i, 1)
        }
        if (clearexist) {
            val rmindexs = ArrayList<Int>()
            for (o in decorationlist.keys) {if (!indexs.contains(o)){rmindexs.add(o);itemboxlist[o].setBackgroundColor(Color.TRANSPARENT)} }
            for (i in rmindexs) {decorationlist.remove(i)}
        }
    }


}
