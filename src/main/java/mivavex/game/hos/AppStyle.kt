/*
 * Provides reusable styled text widgets and helpers that give every text in the app the same font,
 * inner shadow, size and colour. TextView1 and EditText1 configure themselves entirely in their
 * init blocks from constructor arguments. TextView1 hands most of its work to setTextView1, which
 * in turn calls setTextInnerShadow. setTextView1 can also be applied to any existing TextView, and
 * it leaves a property unchanged when its argument is null. Font sizes are handled in pixels
 * throughout, while shadow geometry and the autosize step are converted from dp through Main.
 */
package mivavex.game.hos

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt

// Class in file reuse app styles and texts for this app

object AppStyle {
    // TextView1: text with shadow effect

    class TextView1 (
        context:Context,
        text:CharSequence?   = null,
        maxline:Int         = 0,            // <= 0: unlimited
        align: Int          = View.TEXT_ALIGNMENT_VIEW_START,
        fontsize: Float?    = null,
        fontsize_resource:Int? = null,
        color: Int = ContextCompat.getColor(context, R.color.text),
        style: Int = Typeface.NORMAL,
    )
        : AppCompatTextView(context){
            init{
                // Passing maxline 0 here, the default, still counts as a given value, so the view
                // gets unlimited lines instead of keeping its current limit.
                setTextView1(this, maxline, align, fontsize, fontsize_resource, color)
                // This must come after setTextView1, because that call resets the typeface to
                // Main.typeface_font; reapplying it here adds the requested style such as bold on
                // top of the shared font.
                setTypeface(typeface, style)
                setText(text)
            }
        }

    // set text view
    fun setTextView1(textview:TextView, maxline:Int? = null, align: Int? = null,
           fontsize: Float? = null, fontsize_resource:Int? = null, color:Int? = null) {
        textview.apply {
            typeface = Main.typeface_font
            setTextInnerShadow(this)    // pure shadow
            if(align!=null) textAlignment = align
            // The size is chosen in this order: an explicit pixel size first, then a dimension
            // resource, then the view's current textSize; the chosen value also sets the autosize
            // bounds below.
            val fontsize_float:Float = if(fontsize!=null) {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fontsize)
                fontsize
            }else if (fontsize_resource != null){
                val font_size2 = context.resources.getDimension(fontsize_resource)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size2)
                font_size2
            }else{
                textSize
            }
            // note:sdk version 26 is for auto text
            if(maxline!=null){
                // A null maxline leaves the line limit untouched, while zero or a negative value
                // removes the limit.
                if(maxline>0){
                    this.maxLines = maxline
                    if (Build.VERSION.SDK_INT >= 26)
                        // For example, a 40px font autosizes between 20px and 40px in steps of one
                        // dp; this applies only on API 26 and above and only when the line count
                        // is limited.
                        this.setAutoSizeTextTypeUniformWithConfiguration(
                            (fontsize_float/2).roundToInt(),
                            fontsize_float.toInt(),
                            Main.dp2px(1),
                            TypedValue.COMPLEX_UNIT_PX) // auto size from half the font size up to the font size
                }else{
                    // unlimited line
                    this.maxLines = Integer.MAX_VALUE
                }
            }
            if(color!=null) setTextColor(color)
        }
    }

    // set inner shadow, color defaults to R.color.bg
    fun setTextInnerShadow(textview: TextView, radius:Float=1F, dx:Float = -1.2F, dy:Float = -1.2F,
                           color:Int? = null
    ){
        // All values are scaled by Main.dpscale; with the defaults and a scale of 2, the radius is
        // 2px and both offsets are -2.4px, so the shadow falls up and to the left.
        textview.setShadowLayer(radius*Main.dpscale, dx*Main.dpscale, dy*Main.dpscale,
            color?: ContextCompat.getColor(textview.context,R.color.bg))
    }

    //
    // EditText
    //
    class EditText1 (
        context:Context,
        text:String?   = null,
        maxline:Int         = 1,
        align: Int          = View.TEXT_ALIGNMENT_TEXT_START,
        fontsize: Float? = null,
        fontsize_resource: Int? = null,
        color: Int? = null,
    )
        : AppCompatEditText(context){
        init{
            // The horizontal padding is 8dp and the vertical padding 4dp, both converted to pixels
            // through Main.dp2px.
            setBackgroundResource(R.drawable.edittext1)
            setPadding(Main.dp2px(8), Main.dp2px(4), Main.dp2px(8), Main.dp2px(4))
            setTextAlignment(align)
            typeface = Main.typeface_font
            // A pixel fontsize wins, then fontsize_resource, and otherwise R.dimen.app_text_large2
            // is used.
            setTextSize(TypedValue.COMPLEX_UNIT_PX,
                fontsize?: context.resources.getDimension(fontsize_resource?: R.dimen.app_text_large2))
            setTextColor(color?: ContextCompat.getColor(context, R.color.text))
            if(text!=null) setText(text)
            // Set before max lines, as a single-line input type resets them; more than one line
            // needs the multi-line flag.
            inputType = InputType.TYPE_CLASS_TEXT or (if(maxline>1) InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
            // When maxline is zero or negative, the line behaviour comes only from the inputType
            // set above.
            if(maxline>0) setMaxLines(maxline)
        }
    }



}
