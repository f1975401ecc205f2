/*
 * Holds stateless helpers: URL encoding and decoding, short relative-time labels, JSON parsing
 * with an optional "ok:" response prefix, MD5 and SHA-256 hex digests, and a helper that adds a
 * child view to a ConstraintLayout and ties chosen edges to the parent. Parse and encoding
 * failures come back as null or an empty string rather than as exceptions.
 */
package mivavex.game.hos

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet

import java.math.BigInteger
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import kotlin.math.abs
import kotlin.math.roundToInt

import org.json.JSONException
import org.json.JSONObject

object PJTool {

    /**
     * Any exception yields an empty string, so callers can't tell a failure apart from empty
     * input.
     */
    fun urlencode(s:String):String {
        return try {
            URLEncoder.encode(s, "UTF-8")
        } catch (exception:Exception) { "" }
    }

    fun urldecode(s:String):String {
        return try {
            URLDecoder.decode(s, "UTF-8")
        } catch (exception:Exception) { "" }
    }

    /**
     * time is in epoch seconds, and now defaults to the current time in seconds. The sign is
     * dropped, so future and past times give the same label. For example, 3000 s is under 3240 and
     * gives "50m", 7200 s is under 77760 and gives "2h", and 172800 s gives "2D".
     */
    fun timediff(time:Long,now:Long?=null) : String {
        val timediff = abs((now?: (System.currentTimeMillis()/1000)) - time).toDouble()
        return if (timediff < 50)
            "${timediff}s"
        else if (timediff < 60*54)
            "${(timediff/60).roundToInt()}m"
        else if (timediff < 60*60*24*0.9)
            "${(timediff/(3600)).roundToInt()}h"
        else if (timediff < 2366769)
            "${(timediff/(86400)).roundToInt()}D"
        else if (timediff < 28401233)
            "${(timediff/(2629744)).roundToInt()}M"
        else
            "${(timediff/(31556926)).roundToInt()}Y"
    }

    /**
     * Uses the same thresholds and rounding as timediff, but the units are Thai words after a
     * space.
     */
    fun timediffthai(time:Long,now:Long?=null) : String {
    val timediff = abs((now?: (System.currentTimeMillis()/1000)) - time).toDouble()
    return if (timediff < 50)
        "$timediff วินาที"
        else if (timediff < 60*54)
        "${(timediff/60).roundToInt()} นาที"
        else if (timediff < 60*60*24*0.9)
            "${(timediff/(3600)).roundToInt()} ชั่วโมง"
            else if (timediff < 2366769)
                "${(timediff/(86400)).roundToInt()} วัน"
                else if (timediff < 28401233)
                    "${(timediff/(2629744)).roundToInt()} เดือน"
                    else "${(timediff/(31556926)).roundToInt()} ปี"
}

    /**
     * Returns null instead of throwing on malformed JSON.
     */
    fun json_decode_to_object(s:String): JSONObject? {
        return try {
            JSONObject(s)
        }catch (e:JSONException){
            null
        }
    }

    /**
     * With oktag set, the body must start with "ok:": "ok:{\"a\":1}" parses {"a":1}, while "err"
     * gives null. Without oktag, the whole string is parsed.
     */
    fun jsonResponse(response:String,oktag:Boolean):JSONObject?{
        return if(oktag){
            if(response.startsWith("ok:"))
                json_decode_to_object(response.substring(3))
            else
                null
        }else{
            json_decode_to_object(response)
        }
    }
    /**
     * Hashes the UTF-8 bytes. BigInteger(1, ...) keeps the value positive, but toString(16) drops
     * leading zero digits, so the loop left-pads the result back to 32 hex characters.
     */
    fun md5(input:String):String? {
        try {
            var md = MessageDigest.getInstance("MD5")
            var messageDigest = md.digest(input.toByteArray())
            var no = BigInteger(1, messageDigest)
            var hashtext = no.toString(16)
            while (hashtext.length < 32) {
                hashtext = "0$hashtext"
            }
            return hashtext
        }catch (e:NoSuchAlgorithmException){
            return null
        }
    }

    fun sha256(input: String): String {
        //SHA-256 digest instance
        val digest = MessageDigest.getInstance("SHA-256")
        digest.reset()
        //From <String> to <byte [] (utf-8)>
        val hash = digest.digest(input.toByteArray())
        val hexString = StringBuffer()
        for (i in hash.indices) {
            // Masking with 0xff stops negative bytes from sign-extending: byte -1 gives "ff"
            // rather than "ffffffff". Single digits get a leading zero so the result is always 64
            // characters.
            val hex = Integer.toHexString(0xff and hash[i].toInt())
            if (hex.length == 1) {
                hexString.append('0')
            }
            hexString.append(hex)
        }
        return hexString.toString()
    }
    fun addSubViewAndConstraint(view:ConstraintLayout, subview: View, fixes:Array<ConstraintSIDE>, constraintset:ConstraintSet?=null){
        // A 0x0 size means that any side tied to the parent stretches the view in that direction.
        view.addView(subview, ConstraintLayout.LayoutParams(0, 0))
        addConstraint(view,subview,fixes,constraintset)
    }
    fun addConstraint(view:ConstraintLayout, subview: View, fixes:Array<ConstraintSIDE>, constraintset:ConstraintSet?=null){
        // ConstraintSet keys its constraints by view id, so a view without an id gets one first.
        if(subview.id == View.NO_ID)
            subview.id = View.generateViewId()
        (constraintset ?: ConstraintSet()).let {
            fixes.forEach { side ->
                if(side== ConstraintSIDE.all||side== ConstraintSIDE.left)
                    it.connect(subview.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                if(side== ConstraintSIDE.all||side== ConstraintSIDE.right)
                    it.connect(subview.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                if(side== ConstraintSIDE.all||side== ConstraintSIDE.top)
                    it.connect(subview.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
                if(side== ConstraintSIDE.all||side== ConstraintSIDE.bottom)
                    it.connect(subview.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            }
            it.applyTo(view)
        }
    }
    /**
     * all connects all four edges; each other value connects the single matching edge to the
     * parent.
     */
    enum class ConstraintSIDE {
        all,
        left,
        top,
        right,
        bottom
    }

}
