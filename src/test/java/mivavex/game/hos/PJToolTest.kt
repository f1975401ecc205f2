/*
 * Pins PJTool's text, time, JSON, hash and layout helpers to exact outputs, and drives
 * PJAsyncHttpRequest against the local GameServer. The HTTP test starts Main so that its looper
 * delivers the request callbacks. The other tests need only the application context, or no context
 * at all.
 */
package mivavex.game.hos

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class PJToolTest : Robo() {
    @Test fun urlEncodingAndDecoding() {
        // Spaces become '+', while reserved characters and the UTF-8 bytes of a non-Latin
        // character are percent-encoded; urldecode reverses this.
        assertEquals("a+b%26c%3D%E0%B8%81", PJTool.urlencode("a b&c=ก"))
        assertEquals("a b&c=ก", PJTool.urldecode("a+b%26c%3D%E0%B8%81"))
        // A truncated escape makes urldecode return an empty string rather than throw.
        assertEquals("", PJTool.urldecode("100%"))
    }

    @Test fun timediffThresholds() {
        // A difference under 50 s is shown in seconds with one decimal. 50 s already reads 1m, and
        // the order of the two arguments does not matter.
        assertEquals("49.0s", PJTool.timediff(1000, 1049))
        assertEquals("1m", PJTool.timediff(1050, 1000))
        // Each unit gives way to the next before a full unit is reached: 3239 s still reads 54m,
        // but 3240 s reads 1h. Days, months and years switch the same way.
        assertEquals("54m", PJTool.timediff(0, 3239))
        assertEquals("1h", PJTool.timediff(0, 3240))
        assertEquals("1D", PJTool.timediff(0, 77760))
        assertEquals("1M", PJTool.timediff(0, 2366769))
        assertEquals("1Y", PJTool.timediff(0, 28401233))
        // The Thai variant uses the same scale with Thai unit words, so 172800 s gives two days.
        assertEquals("12.0 วินาที", PJTool.timediffthai(0, 12))
        assertEquals("2 วัน", PJTool.timediffthai(0, 172800))
    }

    @Test fun jsonDecodingAndOkResponses() {
        // Only a JSON object decodes; an array or non-JSON text gives null.
        assertEquals(1, PJTool.json_decode_to_object("{\"a\":1}")!!.getInt("a"))
        assertNull(PJTool.json_decode_to_object("[1]"))
        assertNull(PJTool.json_decode_to_object("oops"))
        // With the flag set, the body must start with ok: and the JSON after it is parsed; without
        // that prefix the result is null. With the flag off, the whole body is parsed.
        assertEquals("9>13", PJTool.jsonResponse("ok:{\"walk\":\"9>13\"}", true)!!.getString("walk"))
        assertNull(PJTool.jsonResponse("{\"walk\":\"9>13\"}", true))
        assertEquals("9>13", PJTool.jsonResponse("{\"walk\":\"9>13\"}", false)!!.getString("walk"))
    }

    @Test fun hashesKeepTheirLeadingZeros() {
        // This md5 digest starts with two zero hex digits, so every byte must be padded to two
        // characters.
        assertEquals("00411460f7c92d2124a67ea0f4cb5f85", PJTool.md5("363"))
        assertEquals("a43231c2216f23db8d65bbd57e0ce6573654f9a102365cd4b345723f1437ab2b", PJTool.sha256("363"))
    }

    @Test fun constraintHelpersPinTheGivenSides() {
        val parent = ConstraintLayout(RuntimeEnvironment.getApplication())
        val all = View(parent.context)
        // The view gets an id, which ConstraintLayout constraints refer to, and side all stretches
        // it to the 200 by 100 parent.
        PJTool.addSubViewAndConstraint(parent, all, arrayOf(PJTool.ConstraintSIDE.all))
        val top = View(parent.context)
        // Only the listed sides are pinned to the parent; bottom and right stay UNSET.
        PJTool.addSubViewAndConstraint(parent, top, arrayOf(PJTool.ConstraintSIDE.top, PJTool.ConstraintSIDE.left))
        parent.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY))
        parent.layout(0, 0, 200, 100)
        assertTrue(all.id != View.NO_ID)
        assertEquals(listOf(200, 100), listOf(all.width, all.height))
        val lp = top.layoutParams as ConstraintLayout.LayoutParams
        assertEquals(listOf(ConstraintLayout.LayoutParams.PARENT_ID, ConstraintLayout.LayoutParams.PARENT_ID, ConstraintLayout.LayoutParams.UNSET, ConstraintLayout.LayoutParams.UNSET),
            listOf(lp.topToTop, lp.leftToLeft, lp.bottomToBottom, lp.rightToRight))
    }

    @Test fun asyncRequestsAnswerOnTheMainThread() {
        // Main is passed to every request as its context, and answers records each outcome in the
        // order it arrives.
        val main = start()
        val answers = ArrayList<String>()
        val thread = ArrayList<Thread>()
        fun send(url: String, method: PJAsyncHttpRequest.Method, data: Map<String, String>? = null) =
            PJAsyncHttpRequest(main, url, method, { answers += "ok $it"; thread += Thread.currentThread() }, { answers += "error $it" })
                .run { if (data == null) send() else send(data) }
        // The POST fields reach the server form-encoded, and the success callback runs on the
        // test's own thread, the main looper's.
        send(server.url + "/walkhist-add.ajax.php", PJAsyncHttpRequest.Method.POST, mapOf("mode" to "1", "walkhist" to "1:9>13,2:5>9"))
        assertTrue(idleUntil { answers.size == 1 })
        assertEquals("ok ok", answers[0])
        assertEquals(Thread.currentThread(), thread[0])
        assertEquals("1:9>13,2:5>9", server.walkhists[0]["walkhist"])
        // A 404 goes to the error callback as ERROR 404. A non-HTTP scheme and an unknown scheme
        // each give their own message.
        send(server.url + "/nothing", PJAsyncHttpRequest.Method.GET)
        assertTrue(idleUntil { answers.size == 2 })
        assertEquals("error ERROR 404", answers[1])
        send("ftp://127.0.0.1/", PJAsyncHttpRequest.Method.GET)
        assertTrue(idleUntil { answers.size == 3 })
        assertEquals("error Invalid URL!", answers[2])
        send("httpx://127.0.0.1/", PJAsyncHttpRequest.Method.GET)
        assertTrue(idleUntil { answers.size == 4 })
        assertEquals("error unknown protocol: httpx", answers[3])
        // Pairs are joined with & in map order, and each value is form-encoded.
        assertEquals("a=1+2&b=x%26y", PJAsyncHttpRequest.mk_postdata_string(linkedMapOf("a" to "1 2", "b" to "x&y")))
    }
}
