/*
 * Robolectric tests for the NetworkManager singleton, run against a MockWebServer on localhost.
 * They check that createService and gson throw IllegalStateException before init. They check that
 * a created Retrofit service resolves its relative path against the base URL, sends Accept and
 * X-App-Version headers and parses JSON. They also check that a second init keeps the first base
 * URL. resetForTest runs before and after each test so that init state does not carry from one
 * test to the next.
 */
package com.zalbebex.taxlog.net.http

import com.zalbebex.taxlog.BuildConfig
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Call
import retrofit2.http.GET
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class NetworkManagerTest {

    interface PlanApi {
        @GET("plans/latest")
        fun latest(): Call<Map<String, Any>>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() {
        // Port 0 lets the OS choose a free port, and server.url later reports the port it chose.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        NetworkManager.resetForTest()
    }

    @After
    fun tearDown() {
        server.shutdown()
        NetworkManager.resetForTest()
    }

    @Test
    fun serviceAndGsonNeedInitFirst() {
        assertThrows(IllegalStateException::class.java) { NetworkManager.createService<PlanApi>() }
        assertThrows(IllegalStateException::class.java) { NetworkManager.gson() }
    }

    @Test
    fun serviceCallsBaseUrlWithCommonHeadersAndParsesJson() {
        server.enqueue(MockResponse().setBody("""{"title":"家庭方案","saved":1200.5}"""))
        // The base URL ends in a slash so that the relative path plans/latest resolves to
        // /api/plans/latest; Retrofit rejects a base URL without the trailing slash.
        NetworkManager.init(RuntimeEnvironment.getApplication(), server.url("/api/").toString())

        val body = NetworkManager.createService<PlanApi>().latest().execute().body()!!

        assertEquals("家庭方案", body["title"])
        // The cast depends on numbers in the untyped map being parsed as Double.
        assertEquals(1200.5, body["saved"] as Double, 0.0)
        val request = server.takeRequest()
        assertEquals("/api/plans/latest", request.path)
        assertEquals("application/json", request.getHeader("Accept"))
        assertEquals(BuildConfig.VERSION_NAME, request.getHeader("X-App-Version"))
    }

    @Test
    fun repeatedInitKeepsFirstBaseUrlAndGsonIsLenient() {
        server.enqueue(MockResponse().setBody("{}"))
        val context = RuntimeEnvironment.getApplication()
        NetworkManager.init(context, server.url("/first/").toString())
        // The second URL points at port 1 on localhost. If it replaced the first, the call below
        // would miss the mock server, so the recorded path proves the first URL was kept.
        NetworkManager.init(context, "http://localhost:1/second/")

        NetworkManager.createService<PlanApi>().latest().execute()

        assertEquals("/first/plans/latest", server.takeRequest().path)
        // The key a is unquoted, which only a lenient parser accepts.
        assertEquals(3.0, NetworkManager.gson().fromJson("{a:3}", Map::class.java)["a"] as Double, 0.0)
    }
}
