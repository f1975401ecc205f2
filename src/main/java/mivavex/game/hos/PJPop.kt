/*
 * Shows modal pop-ups over a ConstraintLayout: show() puts a dimmed, full-screen backdrop view
 * under a box and makes both visible, and clear() hides everything shown so far. Both methods
 * share boxlist, which records each view that clear() must hide, and bg, the backdrop that is
 * created once and then reused. msg_show() builds a single message PopBox the first time it runs
 * and then only changes its text. The nested PopButton, PopBox and CloseButton classes give
 * buttons, scrollable boxes and a top-right close icon their shared styling and placement.
 */
package mivavex.game.hos

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.util.Log
import android.util.Size
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import java.util.ArrayList

import kotlin.math.roundToInt

/**
 * Holds the parent that receives the backdrop and boxes, plus the list of views that clear() will
 * hide.
 */
class PJPop(val context: Context,val parentview:ConstraintLayout){
    var bg: View? = null
    val boxlist = ArrayList<View>()

    fun show(box: View) {
        if (this.bg == null) {
            this.bg = View(context)
            bg!!.id = View.generateViewId()
            // Inserting bg at the box's current index pushes the box one slot higher, so the
            // backdrop draws beneath it; a box that is not yet a child gets bg appended last
            // instead.
            if(parentview.indexOfChild(box) >= 0)
                parentview.addView(bg!!, parentview.indexOfChild(box), ConstraintLayout.LayoutParams(0, 0))
            else
                parentview.addView(bg!!, ConstraintLayout.LayoutParams(0, 0))
            // A 0x0 size with all four edges tied to the parent makes the backdrop stretch over
            // the whole parent.
            ConstraintSet().let {
                it.connect(bg!!.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                it.connect(bg!!.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                it.connect(bg!!.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                it.connect(bg!!.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                it.applyTo(parentview)
            }
            bg!!.setBackgroundResource(R.color.bg)
            bg!!.alpha = 0.6f
            // Tapping the dimmed area outside a box closes every open box.
            bg!!.setOnClickListener {
                this.clear()
            }
        } else {
            // On later calls the existing backdrop is reused where it already sits in the child
            // order.
            bg!!.visibility = View.VISIBLE
        }
            // The contains checks keep each view listed once, so repeated calls to show() for the
            // same box don't add duplicates.
            boxlist.let {
                if(!it.contains(bg!!))
                    boxlist.add(bg!!)
                if(!it.contains(box))
                    boxlist.add(box)
                box.visibility = View.VISIBLE
            }
    }
    /**
     * Views are only set to GONE, not removed, so a later show() can bring them back; the list is
     * then emptied so the next show() starts fresh.
     */
    fun clear(){
        Main.instance.hide_keyboard()
        boxlist.forEach {
            it.visibility = View.GONE
        }
        boxlist.clear()
    }
    var msgbox:PopBox?=null
    var msgtext: TextView? = null
    /**
     * msg is preferred over msgsp, and the text is empty when both are null; align is applied
     * again on each call.
     */
    fun msg_show(msg:String? = null, msgsp: SpannableString? = null, align:Int = View.TEXT_ALIGNMENT_CENTER){
        // The lambda runs only while msgbox is null, so the layout, text view and close button are
        // built once and reused afterwards.
        msgbox ?: {
            LinearLayout(context).apply layout@{
                this.id = View.generateViewId()
                msgbox = PopBox(context).add(this).attachto(parentview)
                msgtext = TextView(context).apply {
                    this@apply.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT)
                    setPadding(0,Main.dp2px(10),0,Main.dp2px(10))
                    this.textAlignment = View.TEXT_ALIGNMENT_CENTER
                    this.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.app_text_large3))
                    this.typeface = Main.typeface_font
                    this.setTextColor(ContextCompat.getColor(context, R.color.text))
                    this@layout.addView(this)
                }
                // The close button's parent is the PopBox, a RelativeLayout, so it can be pinned
                // to the box's top-right corner.
                CloseButton(context).attachto(msgbox!!).setOnClickListener {
                    this@PJPop.clear()
                }
            }
        }.invoke()
        msgtext?.textAlignment = align
        msgtext?.text = msg?:msgsp?:""
        show(msgbox!!)

        }
    /**
     * Init styles the button. The secondary constructor delegates to the primary, so that styling
     * runs before the title and font size are set.
     */
    class PopButton(context: Context):AppCompatButton(context){
        init {
            setPadding(Main.dp2px(10),0,Main.dp2px(10),0)
            setBackgroundResource(R.drawable.popbt)
            textAlignment = View.TEXT_ALIGNMENT_CENTER
            typeface = Main.typeface_font
            isAllCaps = false
            setTextColor(ContextCompat.getColor(context, R.color.bg))
        }

        /**
         * When fontsize is null, the size comes from the app_text_large2 dimension, read in
         * pixels.
         */
        constructor(context: Context,title:String?=null,maxline:Int = 0, fontsize:Float?=null):this(context){
            title?.let { text = it }
            Log.i("PJPop","PopButton: $title [FONTSIZE = $fontsize]")
            val fontsize = fontsize?:context.resources.getDimension(R.dimen.app_text_large2)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize)
            // With maxline > 0, text shrinks uniformly to fit, from fontsize down to half of it in
            // 1 dp steps; e.g. 40 px gives a 20–40 px range.
            if (maxline > 0) {
                this.maxLines = maxline
                setAutoSizeTextTypeUniformWithConfiguration((fontsize/2).roundToInt(),fontsize.toInt(),Main.dp2px(1),TypedValue.COMPLEX_UNIT_PX)
            }
        }
    }
    /**
     * Centres a scroll view that has 20 dp padding, 20 dp margins and the popbox background;
     * content goes inside the scroll view, so tall content scrolls.
     */
    class PopBox(context:Context):RelativeLayout(context){
        val scrollview:ScrollView
        init {
            scrollview = ScrollView(context).apply {
                this.id = View.generateViewId()
                val margin = Main.dp2px(20)
                setPadding(margin, margin, margin, margin)
                setBackgroundResource(R.drawable.popbox)
            }
            this.id = View.generateViewId()
            this@PopBox.gravity = Gravity.CENTER
            val margin = Main.dp2px(20)
            addView(scrollview, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply { setMargins(margin,margin,margin,margin) })
        }
        /**
         * A ScrollView takes just one direct child, so add can be called only once for each box.
         * It returns this so it can be chained with attachto.
         */
        fun add(contentview:View):PopBox{
            scrollview.addView(contentview, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT))
            return this
        }
        /**
         * A 0x0 size with all edges connected fills the parent, then the width is capped at
         * Main.instance.width_guide_px. Returns this for chaining.
         */
        fun attachto(view: ConstraintLayout):PopBox{
            view.addView(this, LayoutParams(0, 0))
            ConstraintSet().apply {
                connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                this.constrainMaxWidth(id, Main.instance.width_guide_px)
                Log.i(this@PopBox::class.simpleName,"PopBox: attachto: $id -> [ ${view.id} ]")
                applyTo(view)
            }
            return this
        }
    }
    /**
     * A transparent image button whose icon is scaled to fit inside 15 dp of padding.
     */
    class CloseButton(context:Context):AppCompatImageButton(context){
        init {
            setBackgroundColor(Color.TRANSPARENT)
            setImageResource(R.drawable.closebtx)
            val margin = Main.dp2px(15)
            setPadding(margin, margin, margin, margin)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        /**
         * size is given in dp and converted to pixels; the default is 50x50 dp. The button is
         * pinned to the parent's top-right corner with a 20 dp top margin and a 23 dp right
         * margin, and the layout params are set after addView so they replace the defaults.
         */
        fun attachto(view: RelativeLayout, size: Size = Size(50, 50)):CloseButton{
            scaleType = ImageView.ScaleType.FIT_CENTER
            view.addView(this)
            layoutParams = RelativeLayout.LayoutParams(Main.dp2px(size.width),Main.dp2px(size.height)).apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                setMargins(0,Main.dp2px(20),Main.dp2px(23),0)
            }
            return this
        }
    }
}
