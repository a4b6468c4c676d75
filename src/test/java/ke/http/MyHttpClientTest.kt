/*
 * Tests MyHttpClient against a JDK HttpServer that is started on a free loopback port before each
 * test and stopped after it. The /echo context records the method, Content-Type, raw query and
 * body in received and counts down answered; /broken answers 500 with no body. Each call gets a
 * Recorder that logs start, success and failure in order and notes whether any callback ran off
 * the main looper. Tests wait with TestApp.waitUntil until two events have arrived.
 */
package ke.http

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.talvolio.TestApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The in-house HTTP client against a local server: what arrives, what the callbacks hear and on which thread. */
@RunWith(RobolectricTestRunner::class)
class MyHttpClientTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    /** What the server received last: method, content type, query, body. */
    @Volatile private var received = listOf<String>()
    /**
     * Counted down by the first /echo answer; only the cancel test waits on it.
     */
    private val answered = CountDownLatch(1)

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // ISO-8859-1 maps each body byte to one char, so binary file content can be compared
        // exactly.
        server.createContext("/echo") { ex ->
            received = listOf(ex.requestMethod, ex.requestHeaders.getFirst("Content-Type") ?: "",
                    ex.requestURI.rawQuery ?: "", String(ex.requestBody.readBytes(), Charsets.ISO_8859_1))
            val out = "ok ${ex.requestMethod}".toByteArray()
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.use { it.write(out) }
            // Counted down only after the response body has been written and closed.
            answered.countDown()
        }
        server.createContext("/broken") { ex ->
            ex.sendResponseHeaders(500, -1)
            ex.close()
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
    }

    @After
    fun stopServer() = server.stop(0)

    /** Records every callback with whether it ran on the main thread. */
    private class Recorder : MyHttpCallBack() {
        val events = mutableListOf<String>()
        var offMain = false
        private fun note(event: String) {
            if (Looper.myLooper() != Looper.getMainLooper()) offMain = true
            events += event
        }
        override fun onStart() = note("start")
        override fun onSuccess(response: String) = note("success:$response")
        override fun onFailure(message: String) = note("failure:$message")
        // Every call here ends with start plus one outcome, so two events mean the call is
        // finished.
        val done get() = events.size >= 2
    }

    private fun params(vararg pairs: Pair<String, String>) = MyHttpParams().apply { pairs.forEach { put(it.first, it.second) } }

    @Test
    fun getSendsQueryAndPostSendsFormWithStartFirstOnMainThread() {
        val get = Recorder()
        MyHttpClient.getInstance().get(this, "$base/echo", params("memberId" to "7", "keyword" to "北京 站"), get)
        // onStart has already run before get returns.
        assertEquals(listOf("start"), get.events)
        TestApp.waitUntil { get.done }
        assertEquals(listOf("start", "success:ok GET"), get.events)
        assertEquals("GET", received[0])
        // The parameters are UTF-8 percent-encoded into the query, with the space sent as %20
        // rather than +.
        assertEquals("memberId=7&keyword=%E5%8C%97%E4%BA%AC%20%E7%AB%99", received[2])

        val post = Recorder()
        MyHttpClient.getInstance().post(this, "$base/echo", params("memberId" to "7", "nickName" to "a&b"), post)
        TestApp.waitUntil { post.done }
        assertEquals(listOf("start", "success:ok POST"), post.events)
        assertTrue(received[1].startsWith("application/x-www-form-urlencoded"))
        // The & inside a value becomes %26, so it does not split the pair.
        assertEquals("memberId=7&nickName=a%26b", received[3])
        assertTrue(!get.offMain && !post.offMain)
    }

    @Test
    fun postWithFileSendsMultipartLikeTheAvatarUpload() {
        // A small file whose bytes begin with the PNG signature; its content must reach the server
        // unchanged.
        val picture = File.createTempFile("head", ".png").apply { writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }
        val params = MyHttpParams()
        params.put("memberId", "7")
        // A File parameter makes post send multipart/form-data instead of a form body.
        params.put("headPic", picture)
        val call = Recorder()
        MyHttpClient.getInstance().post(this, "$base/echo", params, call)
        TestApp.waitUntil { call.done }
        assertEquals(listOf("start", "success:ok POST"), call.events)
        assertTrue(received[1], received[1].startsWith("multipart/form-data; boundary="))
        val body = received[3]
        // A text field's part consists of its headers, a blank line, then the value 7 ended by
        // CRLF.
        assertTrue(body, Regex("name=\"memberId\"\r\n.*\r\n\r\n7\r\n", RegexOption.DOT_MATCHES_ALL).containsMatchIn(body))
        assertTrue(body, body.contains("name=\"headPic\"; filename=\"${picture.name}\""))
        // The file part carries a content type and the raw file bytes, compared through ISO-8859-1
        // on both sides.
        assertTrue(body.contains("Content-Type: image/png") && body.contains(String(picture.readBytes(), Charsets.ISO_8859_1)))
        picture.delete()
    }

    @Test
    fun httpErrorAndRefusedConnectionReachOnFailure() {
        val error = Recorder()
        MyHttpClient.getInstance().get(this, "$base/broken", params("a" to "1"), error)
        // Binding a server socket and closing it at once leaves a port with nothing listening, so
        // the connection is refused.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        val refused = Recorder()
        MyHttpClient.getInstance().post(this, "http://127.0.0.1:$closedPort/echo", params("a" to "1"), refused)
        TestApp.waitUntil { error.done && refused.done }
        // An HTTP error reaches onFailure with the status code and its reason phrase.
        assertEquals(listOf("start", "failure:500 Internal Server Error"), error.events)
        assertEquals("start", refused.events[0])
        // The wording of the refusal's message is not fixed, so only the failure prefix is
        // checked.
        assertTrue(refused.events.toString(), refused.events.size == 2 && refused.events[1].startsWith("failure:"))
        assertTrue(!error.offMain && !refused.offMain)
    }

    @Test
    fun cancelTagSilencesOnlyThatTagEvenWhenTheAnswerHasArrived() {
        val screen = Any()
        val other = Any()
        val cancelled = Recorder()
        val kept = Recorder()
        MyHttpClient.getInstance().get(screen, "$base/echo", params(), cancelled)
        MyHttpClient.getInstance().get(other, "$base/broken", params(), kept)
        // The answer reaches OkHttp before the screen goes away; the main looper has not run it yet.
        assertTrue(answered.await(5, TimeUnit.SECONDS))
        // Gives the client time to read the answer before the tag is cancelled.
        Thread.sleep(300)
        MyHttpClient.getInstance().cancelTag(screen)
        // Waiting for the other tag's failure, then idling 100 ms more, leaves time for any queued
        // success for screen to be delivered. None must arrive, while other still gets its
        // failure.
        TestApp.waitUntil { kept.done }
        TestApp.idle(100)
        assertEquals(listOf("start"), cancelled.events)
        assertEquals(listOf("start", "failure:500 Internal Server Error"), kept.events)
    }
}
