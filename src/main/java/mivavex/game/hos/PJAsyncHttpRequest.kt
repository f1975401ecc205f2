/*
 * Performs one HTTP GET or POST on a fresh background thread for each send call and delivers the
 * response body or an error message through the callbacks. send checks the URL scheme, then opens
 * an HttpURLConnection with 5-second connect and read timeouts. For POST it writes the body as
 * UTF-8, and it reads the reply in chunks. Every outcome passes through response or error, which
 * hop to the UI thread when responseInMainThread is set and the context is Main. The map overload
 * form-encodes its pairs with mk_postdata_string before sending.
 */
package mivavex.game.hos

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

// class defines a thread to send a HTTP POST/GET
// and return the result in a main thread of the context's viewcontrol

class PJAsyncHttpRequest (
    val context: Context,
    val urlstr:String,      // full URL, must start with http
    val method:Method,      // GET, POST
    val onResponse:(String)->Unit,
    val onError:(String)->Unit,
    val responseInMainThread:Boolean = true     // if true, onResponse, onError are run in main thread
                    // when the context is Main
    ){

    enum class Method {
        GET, POST
    }

    fun send(postdata:String? = null){
        // The scheme check ignores case; a failing URL is reported through error before any thread
        // is started.
        if(!urlstr.startsWith("http", true)) {
            error("Invalid URL!")
            return
        }
        Thread{
            var response:String
            try {
                val url = URL(urlstr)
                var conn : HttpURLConnection = url.openConnection() as HttpURLConnection
                if (method==Method.POST) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                }else {
                    conn.requestMethod = "GET"
                }
                conn.doInput = true
                conn.setConnectTimeout(5000)
                conn.setReadTimeout(5000)
                response = ""
                if (method==Method.POST) {
                    val os = conn.getOutputStream()
                    val writer = BufferedWriter(OutputStreamWriter(os, "UTF-8"))
                    // A null postdata is sent as an empty body; for GET the postdata is never
                    // written.
                    writer.write(postdata ?: "")
                    writer.flush()
                    writer.close()
                    os.close()
                }
                conn.connect()
                val responseCode = conn.getResponseCode()
                // Any status other than 200 is reported as an error, other 2xx codes included, for
                // example "ERROR 404".
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    error("ERROR " + responseCode)
                    return@Thread
                } else {
                    val reader = BufferedReader(InputStreamReader(conn.getInputStream()))
                    val buffer_len = 1000
                    val buffer:CharArray = CharArray(buffer_len)
                    // Starting at 1 makes the loop run at least once; read returns -1 at end of
                    // stream, which ends the loop.
                    var buffer_read:Int = 1
                    while(buffer_read>0) {
                        buffer_read = reader.read(buffer)

                        if(buffer_read>0)
                            response += String(buffer,0,buffer_read)
                    }
                    reader.close()
                }
            } catch (e: Exception) {
                // Timeouts, malformed URLs and I/O failures all end up here, reported with the
                // exception message or a fixed text when that message is null.
                error(e.message?:"UNKNOWN ERROR!")
                return@Thread
            }

            // This is reached only on success, so after the URL check each send triggers exactly
            // one of onResponse or onError.
            response(response)

        }.start()
    }

    fun send(postdata:Map<String,String>){
        send(mk_postdata_string(postdata))
    }

    // runs the callback on the UI thread when requested and the context is Main,
    // otherwise in the calling thread

    private fun response (res:String){
        if (responseInMainThread && this.context is Main) {
            (this.context).runOnUiThread { onResponse(res) }
        }else{
            onResponse(res)
        }
    }

    private fun error (errMsg:String){
        if (responseInMainThread && this.context is Main) {
            (this.context).runOnUiThread { onError(errMsg) }
        }else{
            onError(errMsg)
        }
    }
    
    companion object{
        fun mk_postdata_string (map:Map<String,String>):String{
            // For example, {"a" to "1", "b" to "x y"} gives "a=1&b=x+y", because URLEncoder turns
            // spaces into plus signs; the pairs follow the map's iteration order.
            if(map.isEmpty()) return ""
            var res:String = ""
            for((key,value) in map){
                if(res!="") res += "&"
                res += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
            }
            return res
        }

    }

}
