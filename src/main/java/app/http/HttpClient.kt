/*
 * Sends HTTP requests over HttpURLConnection and returns every outcome as a Response carrying an
 * error code instead of throwing. executeSync checks the URL and the network, then calls execute
 * in a loop and follows redirects itself, resolving each Location against the current URL. execute
 * builds one connection with the instance's headers, stored cookies, a user agent and timeouts,
 * runs an OCSP certificate check, sends the body and reads the reply. executeAsync runs
 * executeSync in a RequestTask, reports to a Callback and remembers the request, so fetch can
 * resend it to another host.
 */
package app.http

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_LOWPAN
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE
import android.os.Build
import android.text.TextUtils
import android.webkit.CookieManager
import util.AccountActions
import app.ocsp.OcspUtil
import app.ui.support.AsyncBackgroundTask
import app.ui.support.CookieHelper
import app.ui.support.JsonArrayResult
import app.ui.support.JsonObjectResult
import app.ui.support.UserAgentProvider
import com.google.firebase.perf.network.FirebasePerfUrlConnection
import com.ixvano.android.danimestb.MyApplication
import com.ixvano.android.danimestb.command.request.Request
import com.ixvano.android.danimestb.http.HttpResponseException
import com.ixvano.android.ocsplib.exception.OcspParameterException
import com.ixvano.android.ocsplib.exception.OcspRequestException
import com.ixvano.android.ocsplib.exception.OcspResponseException
import java.io.UnsupportedEncodingException
import java.net.CookieHandler
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.SSLException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class HttpClient {

    companion object {

        /**
         * Adds the cookies CookieHelper returns for this URL to the Cookie header, joining with
         * ';' if addHeader already set one: an existing 'a=1' plus stored 'b=2' becomes 'a=1;b=2'.
         * It then clears the JVM-wide default CookieHandler, so no default handler adds cookies of
         * its own to the connection.
         */
        private fun applyCookies(conn: HttpURLConnection, url: String) {
            val cookies: String? = CookieHelper.getCookie(url)
            cookies?.let {
                val value = conn.getRequestProperty("Cookie")
                if (value == null) {
                    conn.setRequestProperty("Cookie", it)
                } else {
                    conn.setRequestProperty("Cookie", conn.getRequestProperty("Cookie") + ";" + it)
                }
            }
            CookieHandler.setDefault(null)
        }

        /**
         * Copies each Set-Cookie value into the WebView CookieManager under the request URL, then
         * flushes so the cookies are persisted. A response without Set-Cookie leaves the store
         * untouched.
         */
        private fun storeCookies(connection: HttpURLConnection, url: String) {
            val headerFields = connection.headerFields
            if (!headerFields.containsKey("Set-Cookie")) {
                return
            }
            val cookies = headerFields["Set-Cookie"]
            if (!cookies.isNullOrEmpty()) {
                for (cookieValue in cookies) {
                    CookieManager.getInstance().setCookie(url, cookieValue)
                }
                CookieManager.getInstance().flush()
            }
        }

        /**
         * Writes the whole body and closes the stream. execute calls this only after connect and
         * before it reads responseCode.
         */
        private fun writeBody(conn: HttpURLConnection, body: ByteArray) {
            val out = conn.outputStream
            out.write(body)
            out.close()
        }

        /**
         * Any status of 300 or more counts as an error here. execute tests the five redirect codes
         * first, so only the other 3xx codes, such as 304, reach this check as errors.
         */
        private fun isErrorCode(statusCode: Int): Boolean {
            return statusCode >= 300
        }

        /**
         * Turns headerFields into Header objects and joins a name's values with single spaces, so
         * Set-Cookie values 'a=1' and 'b=2' give 'a=1 b=2'. HttpURLConnection lists the status
         * line under a null key, which is why Header.name is nullable.
         */
        private fun getHeaderList(conn: HttpURLConnection): ArrayList<Header> {
            val list = ArrayList<Header>()
            val headerList = conn.headerFields
            for (key in headerList.keys) {
                var value: String? = ""
                for (item in headerList[key]!!) {
                    value += "$item "
                }
                val header = Header(key, value?.removeSuffix(" "))
                list.add(header)
            }
            return list
        }

        /**
         * Reports whether the active network can carry traffic. Before Android Q it uses
         * NetworkInfo.isAvailable; from Q on, the active network's capabilities must include one
         * of the listed transports. A missing ConnectivityManager, NetworkInfo or capabilities
         * gives false.
         */
        @JvmStatic
        fun isNetworkAvailable(): Boolean {
            val cm: ConnectivityManager = MyApplication.getInstance()!!.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
                ?: return false
            return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val info = cm.activeNetworkInfo ?: return false
                info.isAvailable
            } else {
                val network = cm.activeNetwork
                val capabilities = cm.getNetworkCapabilities(network)
                if (capabilities != null) {
                    capabilities.hasTransport(TRANSPORT_BLUETOOTH)
                        || capabilities.hasTransport(TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(TRANSPORT_ETHERNET)
                        || capabilities.hasTransport(TRANSPORT_LOWPAN)
                        || capabilities.hasTransport(TRANSPORT_WIFI_AWARE)
                        || capabilities.hasTransport(TRANSPORT_VPN)
                        || capabilities.hasTransport(TRANSPORT_WIFI)
                } else false
            }
        }
    }

    // リクエスト情報を事前にセットできるようにします。公開メソッドの引数用。
    class Request2(
        val url: String?, val method: Int, val query: String?,
        val contentType: String?, val followRedirects: Boolean
    ) {

        /**
         * Returns a copy with the host replaced. The five-argument URI constructor keeps the
         * scheme, path, query and fragment but drops any port and user info of the old URL. url
         * must be non-null. If the URL cannot be parsed or rebuilt, the same request is returned
         * unchanged.
         */
        fun withHost(newHost: String): Request2 {
            try {
                val base = URI(url!!)
                val url = URI(base.scheme, newHost, base.path, base.query, base.fragment)
                return Request2(url.toString(), method, query, contentType, followRedirects)
            } catch (e: URISyntaxException) {
                e.toString()
                return this
            }
        }
    }

    /**
     * Holds the last request given to executeAsync. fetch resends it and throws if executeAsync
     * has not run yet.
     */
    private var request: Request2? = null

    /**
     * Used as both the connect and the read timeout in milliseconds; zero or a negative value
     * makes execute use 30000 for each.
     */
    private var timeoutMillis: Int = 0

    /**
     * Sent with every request of this instance until replaced. executeSync removes the OTT header
     * during redirects and puts it back afterwards.
     */
    private val headers = HashMap<String, String>()

    fun addHeader(name: String, value: String) {
        headers[name] = value
    }

    /**
     * Resends the last async request to newHost, keeping its path, query, method and flags.
     */
    fun fetch(newHost: String, callback: Request) {
        executeAsync(request!!.withHost(newHost), callback)
    }

    /**
     * Sets error code 5 for a null URL and 1 when no network is available, both without
     * connecting, and 3 when a redirect cannot be followed. Otherwise the result is the last
     * Response from execute.
     */
    fun executeSync(request: Request2): Response {
        var response = Response()
        if (request.url == null) {
            response.errorCode = 5
            return response
        }

        if (!isNetworkAvailable()) {
            response.errorCode = 1
            return response
        }

        // Method, URL, query and content type are copied because a redirect may change them for
        // the next round.
        var redirectCount = 0
        var method = request.method
        var url = request.url
        var query = request.query
        var ct = request.contentType
        val ott = headers["X-Docomo-OTT"]

        try {
            while (true) {
                // followRedirects is passed as execute's raw-read flag, so it decides whether the
                // body lands in rawBody or in body.
                response = execute(url, method, query, ct, request.followRedirects)
                response.headers?.forEach {
                    it.value
                }
                response.bodyText

                val code = response.statusCode
                // Any status that is not a redirect ends the loop and is returned as is, including
                // an error that execute already recorded.
                if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) {
                    break
                }
                // A redirect without a Location cannot be followed; it ends as error 3 and keeps
                // the redirect's status and message.
                if (response.location == null) {
                    throw HttpResponseException(response.statusCode, response.message)
                }

                try {
                    // Location may be relative and is resolved against the current URL: a base
                    // path ending in /a/b with Location 'c' resolves to /a/c on the same host.
                    val base = URI(url!!)
                    val resolved = base.resolve(URI(response.location!!))
                    url = resolved.toString()
                } catch (e: URISyntaxException) {
                    throw HttpResponseException(response.statusCode, response.message)
                }

                // The count is checked before it is incremented, so eleven redirects are followed
                // and a twelfth redirect response ends as error 3.
                if (redirectCount > 10) {
                    throw HttpResponseException(response.statusCode, response.message)
                }

                // A 303 always continues as GET; 301, 302, 307 and 308 keep the current method.
                if (response.statusCode == 303) {
                    method = 1
                }
                // For GET, the query and content type are dropped so execute does not append the
                // old query to the new location. POST keeps both its body and its content type.
                if (method == 1) {
                    query = null
                    ct = null
                }
                // The OTT header goes only to the first URL; later hops are sent without it.
                headers.remove("X-Docomo-OTT")
                redirectCount++
            }
        } catch (e: HttpResponseException) {
            // Only the redirect failures thrown above reach this catch, because execute turns its
            // own HTTP errors into error codes before returning.
            response.errorCode = 3
        } finally {
            // The header is restored even on failure, so the next call on this instance sends it
            // again.
            if (ott != null) headers["X-Docomo-OTT"] = ott
        }
        return response
    }

    /**
     * Stores the request for fetch, then runs executeSync in a RequestTask on a new cached thread
     * pool. callback.onStart comes from onPreExecute, and onComplete comes from onPostExecute with
     * the Response.
     */
    fun executeAsync(request: Request2, callback: Callback) {
        this.request = request
        val task = RequestTask(this, callback)
        val threadPerTaskExecutor: ExecutorService = Executors.newCachedThreadPool()
        task.executeOnExecutor(threadPerTaskExecutor, request)
    }

    fun setTimeout(timeout: Int) {
        timeoutMillis = timeout
    }

    /**
     * Performs one request with redirects turned off and maps the outcome to errorCode: 0 success,
     * 2 timeout, 3 for a status of 300 or more outside the redirect codes, 90 for an OCSP
     * rejection with errorDetail, 97 socket, 98 SSL and 99 anything else.
     */
    private fun execute(urlStr: String?, method: Int, query: String?,
                        contentType: String?, bReadRaw: Boolean): Response {
        val res = Response()

        var url = urlStr
        // For GET, the query becomes the URL's query string. For POST it is sent as the body
        // further down, and for HEAD it is ignored.
        if (query != null && method == 1) {
            url += "?$query"
        }

        var conn: HttpURLConnection? = null
        try {
            val myurl = URL(url)
            // The connection is wrapped by Firebase Performance so its timing is recorded.
            conn = FirebasePerfUrlConnection.instrument(myurl.openConnection()) as HttpURLConnection
            // Methods 1, 2 and 3 map to GET, POST and HEAD. Any other value leaves
            // HttpURLConnection's default method, GET.
            when (method) {
                1 -> conn.requestMethod = "GET"
                2 -> {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                }
                3 -> conn.requestMethod = "HEAD"
            }
            for ((name, value) in headers) {
                conn.addRequestProperty(name, value)
            }
            headers.toString()
            // Content-Type is set only for POST and replaces any Content-Type that came from
            // headers.
            if (contentType != null && method == 2) conn.setRequestProperty("Content-Type", contentType)

            val context: Context = MyApplication.getInstance()!!.applicationContext
            // setRequestProperty replaces any User-Agent added from headers.
            conn.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent(context, url!!))
            // Runs after the headers loop, so stored cookies are appended to a Cookie header that
            // the caller added.
            applyCookies(conn, url)
            conn.requestProperties.toString()


            var timeout = timeoutMillis
            if (timeout <= 0) timeout = 30000
            conn.connectTimeout = timeout
            conn.readTimeout = timeout
            // Redirects are turned off so executeSync can see each 3xx response, resolve its
            // Location and strip the OTT header before the next hop.
            conn.instanceFollowRedirects = false

            try {
                OcspUtil.init(context) //OCSPライブラリのInit処理
                // The certificate check runs before any connection is made. Results 1 and 2 stop
                // the request as error 90 with the result as errorDetail; any other result lets it
                // continue.
                val error = OcspUtil.checkCertificateStatus(url) //OCSP処理
                if (error == 1 || error == 2) {
                    res.errorDetail = error
                    res.errorCode = 90
                    return res
                }
            } catch (e: OcspParameterException) {
                // A parameter failure is reported as detail 91 and a response failure as detail
                // 93. A request failure is ignored and the request goes ahead.
                res.errorDetail = 91
                res.errorCode = 90
                return res
            } catch (e: OcspRequestException) { //検証をパスする。
            } catch (e: OcspResponseException) {
                res.errorDetail = 93
                res.errorCode = 90
                return res
            }

            conn.doInput = true
            // Request headers are captured before connect, because HttpURLConnection refuses to
            // return them once connected.
            res.requestHeaders = conn.requestProperties
            res.requestHeaders?.forEach { t, u ->
                for (v in u) {
                }
            }
            conn.connect()


            // The POST body is the query encoded as UTF-8, written after connect and before the
            // status is read.
            if (query != null && method == 2) {
                val buf = query.toByteArray(StandardCharsets.UTF_8)
                writeBody(conn, buf)
            }

            // Reading responseCode completes the exchange. Cookies are stored for every status,
            // including redirects and errors.
            res.statusCode = conn.responseCode
            storeCookies(conn, url)
            res.requestUrl = url
            res.headerList = getHeaderList(conn)

            val statusCode = res.statusCode
            // Redirects return early with their Location and message so executeSync can follow
            // them; their body is not read.
            if (statusCode == 301
                || statusCode == 302
                || statusCode == 303
                || statusCode == 307
                || statusCode == 308
            ) {
                res.location = conn.getHeaderField("Location")
                res.message = conn.responseMessage
                return res
            }

            // The exception is caught below, so the caller gets errorCode 3 with this status and
            // message.
            if (isErrorCode(res.statusCode)) {
                conn.responseMessage
                throw HttpResponseException(res.statusCode, conn.responseMessage)
            }

            // bReadRaw picks the field that holds the body; bodyText and the JSON getters read
            // only rawBody.
            if (bReadRaw) {
                res.rawBody = AccountActions.readStream(conn.inputStream)
            } else {
                res.body = AccountActions.readStream(conn.inputStream)
            }

            res.errorCode = 0
        }
        catch (e: SocketTimeoutException) {
            res.errorCode = 2
        }
        catch (e: HttpResponseException) {
            res.errorCode = 3
            res.statusCode = e.statusCode
            res.message = e.message
        }
        catch (e: SocketException) {
            res.errorCode = 97
        }
        catch (e: SSLException) {
            res.errorCode = 98
        }
        catch (e: Exception) {
            res.errorCode = 99
        }
        finally {
            conn?.disconnect()
        }

        return res
    }

    /**
     * Runs executeSync on its first parameter, and hands the callback the same client instance
     * together with the result.
     */
    private class RequestTask(private val client: HttpClient, private val callback: Callback)
        : AsyncBackgroundTask<Request2, Void, Response>() {

        override fun doInBackground(vararg params: Request2): Response {
            return client.executeSync(params[0])
        }

        override fun onPreExecute() {
            callback.onStart()
        }

        override fun onPostExecute(result: Response) {
            callback.onComplete(client, result)
        }
    }

    class Response {
        var statusCode = 0
        var requestUrl: String? = null
        var location: String? = null
        var message: String? = null
        var body: ByteArray? = null
        var rawBody: ByteArray? = null
        var headerList: ArrayList<Header>? = null
        var requestHeaders: MutableMap<String, MutableList<String>>? = null
        /**
         * Starts at 99, so a Response that never reaches a later assignment reports the generic
         * failure code.
         */
        var errorCode = 99
        var errorDetail = 0

        /**
         * Success needs both errorCode 0 and a status of exactly 200, so a 204 with errorCode 0 is
         * not a success.
         */
        val isSuccess: Boolean get() {
            return errorCode == 0 && statusCode == 200
        }

        val headers: List<Header>? get() {
            return headerList
        }

        /**
         * Decodes only rawBody, using the platform default charset; a body stored in body gives
         * null here.
         */
        val bodyText: String? get() {
            if (rawBody != null) {
                return String(rawBody!!, Charset.defaultCharset())
            }
            return null
        }

        /**
         * Matches the name exactly, with case counting. The first matching header wins, and a null
         * name never matches.
         */
        fun getHeader(name: String?): String? {
            for (header in headerList ?: emptyList()) {
                if (header.name != null && header.name == name) {
                    return header.value
                }
            }
            return null
        }

        /**
         * Same lookup as getHeader, done for the X-API-Userstatus header.
         */
        val userStatus: String? get() {
            val key = "X-API-Userstatus"
            for (header in headerList ?: emptyList()) {
                if (TextUtils.equals(header.name, key)) {
                    return header.value
                }
            }
            return null
        }

        /**
         * Parses bodyText. The result is null when there is no rawBody, and a JSONException is
         * thrown when the text is not a JSON object.
         */
        @get:Throws(JSONException::class)
        val jsonObject: JsonObjectResult? get() {
            return bodyText?.let { JsonObjectResult(JSONObject(it)) }
        }

        /**
         * Same as jsonObject, but expects a JSON array.
         */
        @get:Throws(JSONException::class)
        val jsonArray: JsonArrayResult? get() {
            return bodyText?.let { JsonArrayResult(JSONArray(it)) }
        }

        /**
         * Joins status and error code with a dash: a 404 reply becomes error 3 in execute and
         * reads '404-3', and a call made while offline reads '0-1'.
         */
        val statusSummary: String get() {
            return "$statusCode-$errorCode"
        }
    }

    class Header(val name: String?, val value: String?)

    interface Callback {
        fun onStart()
        fun onComplete(client: HttpClient, response: Response)
    }

    class FormBody {
        private class NameValue(val name: String?, val value: String?)

        private val pairs = ArrayList<NameValue>()

        /**
         * A pair with a null or empty value is skipped entirely, so its name does not appear
         * either.
         */
        fun add(name: String?, value: String?) {
            if (TextUtils.isEmpty(value)) return
            pairs.add(NameValue(name, value))
        }

        /**
         * Names are added as given and only values are URL-encoded as UTF-8, then the leading '&'
         * is cut off: add('q','a b') then add('n','1') gives 'q=a+b&n=1'. With no pairs the result
         * is the text 'non data', not an empty string.
         */
        override fun toString(): String {
            try {
                if (pairs.isEmpty()) return "non data"
                val b = StringBuilder()
                for (pair in pairs) {
                    b.append("&").append(pair.name).append("=")
                    b.append(URLEncoder.encode(pair.value, "UTF-8"))
                }
                return b.toString().substring(1)
            } catch (e: UnsupportedEncodingException) {
                return "unspported data"
            }
        }
    }
}
