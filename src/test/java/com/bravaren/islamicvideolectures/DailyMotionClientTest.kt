/*
 * Checks the DailyMotion client against a local HTTP server. One page is parsed, and the path,
 * query and Authorization header of each request are recorded and compared, with and without a
 * token.
 */
package com.bravaren.islamicvideolectures

import com.bravaren.islamicvideolectures.network.Client_dailymotion
import com.bravaren.islamicvideolectures.utils.ClientApiServiceGenerator
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import java.net.InetSocketAddress

class DailyMotionClientTest : AppTest() {
    @Test
    fun getByPlaylistReadsAPageAndSendsTheToken() {
        val requests = mutableListOf<Pair<String, String?>>()
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            requests.add(exchange.requestURI.toString() to exchange.requestHeaders.getFirst("Authorization"))
            val body = """{"has_more":true,"page":2,"limit":1,"list":[{"id":"x7a0001","title":"The meaning of prayer","views_total":15400,"duration":"1825"}]}"""
                .toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val client = ClientApiServiceGenerator.createService(Client_dailymotion::class.java, "secret", "http://localhost:${server.address.port}/")
            // Arguments go limit then page: 1 and 2 become limit=1 and page=2 in the recorded
            // request.
            val page = client.getByPlaylist("pl1", 1, 2, "id,title").execute().body()!!
            assertEquals(listOf("x7a0001" to 15400L), page.list.map { it.id to it.views_total })
            assertEquals(true, page.has_more)
            // The comma in the fields list is sent encoded as %2C, and the token goes out as a
            // Bearer header.
            assertEquals(listOf("/playlist/pl1/videos?limit=1&page=2&fields=id%2Ctitle" to "Bearer secret"), requests)
            // A later client without a token sends none.
            ClientApiServiceGenerator.createService(Client_dailymotion::class.java, null, "http://localhost:${server.address.port}/")
                .getByPlaylist("pl1", 1, 2, "id,title").execute()
            assertEquals(null, requests[1].second)
        } finally {
            // Stops with no delay, even when an assertion failed.
            server.stop(0)
        }
    }
}
