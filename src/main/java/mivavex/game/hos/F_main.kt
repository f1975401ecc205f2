/*
 * Builds a menu screen with two play buttons that pass 1 or 2 to main.play_ad, a settings button,
 * a bottom banner ad and three leaderboard panels for the day, week and month. The fragment is
 * retained and registers itself on Main in onCreate, while onCreateView rebuilds the views each
 * time and rebinds the lateinit fields the later methods use. onStart shows or loads the banner
 * through admob_setshow and fills the leaderboards with toplist_show when main.load() returns
 * false. The settings popup is built lazily and rebuilt whenever the root view changes, and
 * toplist_set reuses leaderboard rows between refreshes, adding and hiding rows as list sizes
 * change.
 */
package mivavex.game.hos

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView

class F_main : Fragment() {
    /**
     * Taken from Main.instance in onCreate, before any view is built; the handlers below read its
     * ad flag, leaderboard lists and stored name through it.
     */
    lateinit var main: Main
    /**
     * Leaderboard containers, rebound in each onCreateView; child 0 of each is the heading that
     * toplist_set adds on first use.
     */
    lateinit var topdbox: LinearLayout
    lateinit var topwbox: LinearLayout
    lateinit var topmbox: LinearLayout
    lateinit var scorenote: TextView
    /**
     * Name field of the settings popup, created with the popup and refilled from main.name on each
     * setting_show.
     */
    var setting_name: AppStyle.EditText1? = null
    /**
     * Built lazily by setting_show and rebuilt when its parent is no longer the current root view.
     */
    var settingbox: PJPop.PopBox? = null
    private var setting_titlelabel_tap_count = 0
    private var adbottom: LinearLayout? = null

    /**
     * Recreated in every onCreateView with the new root, so popups attach to the current layout.
     */
    lateinit var popx: PJPop

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The instance survives configuration changes, so admob_bottom and admob_setshow_lastload
        // persist while the views are rebuilt.
        retainInstance = true
        main = Main.instance
        main.f_main = this
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?

    ): View? {
        // Inflate the layout for this fragment
        val view: ConstraintLayout =
            inflater.inflate(R.layout.f_main, container, false) as ConstraintLayout
        AppStyle.setTextView1(view.findViewById(R.id.title), 1)

        // Buttons are looked up as nullable, so a layout without one of them is skipped instead of
        // crashing.
        val playai: Button? = view.findViewById(R.id.playaibt)
        playai?.let {

            AppStyle.setTextView1(it, fontsize_resource = R.dimen.app_text_large2)

            it.setOnClickListener {
                main.play_ad(1)

            };
        }

        val play2: Button? = view.findViewById(R.id.play2bt)
        play2?.let {
            AppStyle.setTextView1(it, fontsize_resource = R.dimen.app_text_large2)

            it.setOnClickListener {
                main.play_ad(2)
            };
        }


        val setting: Button? = view.findViewById(R.id.settingbt)
        setting?.let {
            AppStyle.setTextView1(it, fontsize_resource = R.dimen.app_text_large2)
            it.setOnClickListener {
                setting_show()
            };
        }

        topdbox = view.findViewById(R.id.topdbox)
        topwbox = view.findViewById(R.id.topwbox)
        topmbox = view.findViewById(R.id.topmbox)
        scorenote = view.findViewById(R.id.scorenote)
        AppStyle.setTextView1(scorenote)
        // Stays hidden until toplist_show has filled the leaderboards.
        scorenote.visibility = View.GONE


        adbottom = view.findViewById<LinearLayout>(R.id.adbottom)

        popx = PJPop(main, view)
        return view
    }

    override fun onStart() {
        super.onStart()
        Log.i(this::class.simpleName, "onStart ++++++++++++")

        // Runs on every start, so returning to the screen may reload the banner, subject to the
        // 10-second limit in admob_setshow.
        admob_setshow()

        // The leaderboards are drawn here only when load() returns false.
        if (!main.load()) {
            toplist_show()
        }
    }

    override fun onResume() {
        super.onResume()
        Log.i(this::class.simpleName, "onResume ++++++++++++")
    }

    /**
     * Kept across view rebuilds because the fragment is retained.
     */
    private var admob_bottom: AdView? = null
    /**
     * Epoch seconds of the last loadAd call; the initial 0 lets the first call load.
     */
    private var admob_setshow_lastload:Long = 0
    /**
     * Shows the banner and requests an ad when ads are enabled and show is true, otherwise hides
     * it; requests are limited to one every 10 seconds.
     */
    private fun admob_setshow(show: Boolean = true) {
        if (main.ads_enable && show) {
            //运行状态，显示广告
            val now_sec = System.currentTimeMillis() / 1000
            // The fragment is retained, but its views are rebuilt. After a rebuild, adbottom is a
            // new view, so the old AdView is not its child: it is destroyed and a fresh one created.
            if (admob_bottom != null && admob_bottom?.parent == adbottom) {
                admob_bottom?.setVisibility(View.VISIBLE)
            } else {
                //first load or not in target view
                admob_bottom?.destroy()
                admob_bottom = AdView(main)
                admob_bottom!!.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")
                adbottom?.addView(admob_bottom)
                adbottom?.setBackgroundResource(R.color.bg)

                val displayMetrics = DisplayMetrics()
                val windowManager = main.getWindowManager()
                windowManager.getDefaultDisplay().getMetrics(displayMetrics)

                // Before layout the container width is 0, so the screen width is used. The width
                // is then converted from pixels to dp for the adaptive size, e.g. 1080 px at
                // density 2.75 gives 392 dp.
                var adWidth = adbottom?.let { it.getWidth() } ?: 0;
                if (adWidth <= 0) adWidth = displayMetrics.widthPixels
                var adSize =
                    AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(main, (adWidth / displayMetrics.density).toInt())

                admob_bottom!!.setAdSize(adSize)
            }
            //限制加载次数
            if (admob_setshow_lastload <= now_sec-10) {
                admob_setshow_lastload = now_sec
                admob_bottom!!.loadAd(AdRequest.Builder().build())
                Log.i(this::class.simpleName, "admob_setshow: load ad +++++++")
            } else {
                Log.i(this::class.simpleName, "admob_setshow: skip load ad, fz limit!")
            }

        } else {
            // Hidden, not destroyed, so a later call with ads enabled can show it again if its
            // parent still matches.
            admob_bottom?.setVisibility(View.GONE)
        }

    }

    /**
     * Builds the popup on first use or after the root view was rebuilt, then fills the name field
     * and shows it through popx with a sound.
     */
    private fun setting_show() {

        if (settingbox == null || settingbox!!.parent != view) {
            //popbox 初始化

            val box = PJPop.PopBox(main);
            settingbox = box

            val container = LinearLayout(main)
            container.setOrientation(LinearLayout.VERTICAL)
            // The parent check above compares against this root, so a box attached to an older
            // root triggers a rebuild.
            box.add(container).attachto(view as ConstraintLayout)

            val closebt = PJPop.CloseButton(main)
            closebt.attachto(box)
                .setOnClickListener {
                    // Close, like cancel, clears the popup without saving.
                    popx.clear();
                };

            //creating
            val tl = getString(R.string.setting)
            val t = AppStyle.TextView1(main, tl, Typeface.BOLD, fontsize_resource = R.dimen.app_text_large3)

            val nl0 = getString(R.string.your_name)
            val nl1 = "(" + getString(R.string.use_for_ranking_) + ")"
            // The parenthesised hint is appended at 70% of the label's size; only the appended
            // text carries the span.
            val nltag = SpannableStringBuilder(nl0).append(
                " " +
                        nl1, RelativeSizeSpan(0.7f),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            val nl = AppStyle.TextView1(main, nltag, Typeface.BOLD, fontsize_resource = R.dimen.app_text_large3)

            val row_btn = LinearLayout(main)
            row_btn.setOrientation(LinearLayout.HORIZONTAL)

            setting_name = AppStyle.EditText1(main, "", fontsize_resource = R.dimen.app_text_large3)


            container.addView(t, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

            val ly = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            ly.setMargins(0, Main.dp2px(5), 0, 0)
            container.addView(nl, ly)

            val ly2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            ly2.setMargins(0, Main.dp2px(5), 0, 0)
            container.addView(setting_name, ly2)

            container.addView(row_btn)

            // Weights of 50 and 50 in a sum of 100, with zero widths, split the row equally; the
            // OK button's 15 dp left margin separates the two.
            row_btn.setWeightSum(100f)
            row_btn.setPadding(0, Main.dp2px(25), 0, 0)

            val cancel = PJPop.PopButton(main, getString(R.string.cancel))
            cancel.setOnClickListener {
                popx.clear()
            }
            var ly1 = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            ly1.weight = 50.0f
            row_btn.addView(cancel, ly1)


            val ok = PJPop.PopButton(main, getString(R.string.ok))
            ok.setOnClickListener {
                // The popup is cleared before saving; setting_save reads the text through the
                // setting_name field, which still holds the view.
                main.hide_keyboard()
                popx.clear()
                setting_save()
            }
            ly1 = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
            ly1.setMargins(Main.dp2px(15), 0, 0, 0)
            ly1.weight = 50.0f
            row_btn.addView(ok, ly1)
        }

        // Refilled on every show, so text typed before a cancel is replaced by the stored name.
        setting_name?.setText(main.name)

        setting_titlelabel_tap_count = 0
        popx.show(settingbox!!)
        main.sound_pop?.start()

    }

    /**
     * Calls main.user_set only when the text differs from main.name; an unchanged name makes no
     * call.
     */
    private fun setting_save() {
        val nname = setting_name?.text.toString()
        if (nname != main.name) {
            main.user_set(nname)
        }
    }

    /**
     * Can be called again to refresh, as toplist_set reuses the rows it created before.
     */
    fun toplist_show(){
        var label_d = getString(R.string.today_s_top_score);
        toplist_set(label_d,topdbox,main.topdlist)

        var label_w = getString(R.string.this_week_s_top_score);
        toplist_set(label_w,topwbox,main.topwlist)

        var label_m = getString(R.string.this_month_s_top_score);
        toplist_set(label_m,topmbox,main.topmlist)

        scorenote.visibility = View.VISIBLE
    }

    /**
     * Child 0 of box is the heading and the row for list index i is child i + 1; rows are created
     * only when missing, reused otherwise, and surplus rows are hidden rather than removed.
     */
    private  fun toplist_set(label_s:String, box:LinearLayout ,toplist: java.util.ArrayList<Main.TopItem>)
    {
        if(box.childCount == 0) {
            //box first init
            box.setPadding(Main.dp2px(15), Main.dp2px(20), Main.dp2px(10), 0)

            var t = AppStyle.TextView1(main, label_s, Typeface.BOLD, View.TEXT_ALIGNMENT_VIEW_START, fontsize_resource = R.dimen.app_text_large2)
            var ly = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            box.addView(t, ly)
        }

        var users_count = 0;

        var color1 = ContextCompat.getColor(main, R.color.text)
        // Clearing the top alpha bits caps alpha at 0x77, so unnamed entries look dimmer: opaque
        // 0xFF333333 becomes 0x77333333.
        var color2= color1 and 0x77ffffff


        //update items
        for(i in toplist.indices ) {
            var topitem = toplist[i]
            users_count ++


            var ibox : TopScoreItemBox
            // Row i exists when i < childCount - 1. With only the heading (childCount 1), i = 0
            // creates a row; with the heading, 3 rows and 5 entries, i = 0..2 reuse children 1..3
            // and i = 3 and 4 append. Each append raises childCount, keeping the index match.
            if(i>=box.childCount-1) {
                //child no enough
                ibox = TopScoreItemBox(main,users_count)
                box.addView(ibox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }else {
                ibox = box.getChildAt(i+1) as TopScoreItemBox
                // Rows hidden by an earlier, shorter list are shown again.
                ibox.visibility = View.VISIBLE
            }


            //set label
            if(topitem.name.length == 0){
                ibox.namelabel.setText(getString(R.string.unnamed))
                ibox.namelabel.setTextColor(color2)
            }else{
                ibox.namelabel.setText(topitem.name)
                ibox.namelabel.setTextColor(color1)
            }

            var score_detail = ""
            // Win and loss counts appear only when above zero, while the score is always shown;
            // win 3, lose 0, score 12 gives the win label and 3, then the score label and 12.
            if( topitem.win>0) score_detail = getString(R.string.win)+ " " + topitem.win + "  "
            if( topitem.lose>0) score_detail +=  getString(R.string.lose)+ " " + topitem.lose + "  "
            score_detail +=  getString(R.string.score) + " " + topitem.score
            ibox.scorelabel.setText(score_detail)
        }


        //hide sub items
        if(toplist.size+1<box.childCount){
            for(i in toplist.size+1..box.childCount-1){
                box.getChildAt(i).visibility = View.GONE
            }
        }

    }

    /**
     * A leaderboard row with a 40 dp rank badge on the left, the name from the badge to the middle
     * guideline and the score from there to the right edge, all constrained to the row's top and
     * bottom.
     */
    class TopScoreItemBox(context: Context) : ConstraintLayout(context) {
        val ranklabel: TextView
        val namelabel: AppStyle.TextView1
        val scorelabel: AppStyle.TextView1

        init {
            ranklabel = TextView(context)
            ranklabel.id = View.generateViewId()
            ranklabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26f)
            ranklabel.setTypeface(Main.typeface_font)
            // Negative top padding lifts the digit inside the badge by 5 dp.
            ranklabel.setPadding(0, -Main.dp2px(5), 0, 0)
            ranklabel.setTextColor(Color.BLACK)
            ranklabel.setGravity(Gravity.CENTER)
            ranklabel.setMaxLines(1)


            namelabel = AppStyle.TextView1(context, style = Typeface.BOLD, align = View.TEXT_ALIGNMENT_VIEW_START, fontsize_resource = R.dimen.app_text_large2)
            namelabel.id = View.generateViewId()
            namelabel.setPadding(Main.dp2px(7), 0, Main.dp2px(3), 0)
            namelabel.setGravity(Gravity.CENTER_VERTICAL)

            scorelabel = AppStyle.TextView1(context, align = View.TEXT_ALIGNMENT_VIEW_END, fontsize_resource = R.dimen.app_text_small)
            scorelabel.id = View.generateViewId()
            scorelabel.setPadding(0, Main.dp2px(8), 0, 0)

            setPadding(0, Main.dp2px(6), 0, Main.dp2px(6))
            addView(ranklabel)
            addView(namelabel, LayoutParams(LayoutParams.MATCH_PARENT,Main.dp2px(40)))
            addView(scorelabel)

            //add marker
            var a1 = Guideline(context)
            a1.id = View.generateViewId()
            var a2 = Guideline(context)
            a2.id = View.generateViewId()

            // Views are referred to by the ids generated above, which is why each child and
            // guideline gets one before this set is built.
            ConstraintSet().apply {
                setGuidelinePercent(a1.id, 0.1f)
                // The 50% guideline is the border where namelabel ends and scorelabel starts.
                setGuidelinePercent(a2.id, 0.5f)
                create(a1.id, ConstraintSet.VERTICAL)
                create(a2.id, ConstraintSet.VERTICAL)

                constrainHeight(ranklabel.id, Main.dp2px(40))
                constrainWidth(ranklabel.id, Main.dp2px(40))
                constrainHeight(namelabel.id, LayoutParams.WRAP_CONTENT)
                constrainHeight(scorelabel.id, LayoutParams.WRAP_CONTENT)

                connect(ranklabel.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(ranklabel.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(ranklabel.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)

                connect(namelabel.id, ConstraintSet.LEFT, ranklabel.id, ConstraintSet.RIGHT)
                connect(namelabel.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(namelabel.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(namelabel.id, ConstraintSet.RIGHT, a2.id, ConstraintSet.LEFT)

                connect(scorelabel.id, ConstraintSet.LEFT, a2.id, ConstraintSet.LEFT)
                connect(scorelabel.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(scorelabel.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(scorelabel.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
            }.applyTo(this)
        }

        /**
         * Used by toplist_set; ranks 1 to 3 get the rankbadge background and later ranks get
         * rankbadge2.
         */
        constructor(context: Context, rank: Int) : this(context) {
            ranklabel.setBackgroundResource(if (rank <= 3) R.drawable.rankbadge else R.drawable.rankbadge2)
            ranklabel.setText(rank.toString())
        }
    }


}
