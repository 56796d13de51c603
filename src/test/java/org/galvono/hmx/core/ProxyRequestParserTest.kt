/*
 * Tests ProxyRequestParser.read, which reads one proxy request head from a stream. It returns the
 * destination, port, upload plan, keep-alive choice and the head to send upstream. CONNECT,
 * absolute-form and origin-form requests are each checked. Malformed heads are then shown to throw
 * ProtocolException with a separate message for each rule.
 */
package org.galvono.hmx.core

import java.io.ByteArrayInputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProxyRequestParserTest {
    private fun read(text: String) = ProxyRequestParser.read(ByteArrayInputStream(text.toByteArray()))

    @Test
    fun connectAbsoluteAndOriginFormRequestsBecomeProxyRequests() {
        val tunnel = read("CONNECT 127.0.0.1:443 HTTP/1.1\r\nHost: 127.0.0.1:443\r\n\r\n")
        // IP literals become Ipv4 or Ipv6 destinations with raw octets, while names become Dns.
        assertArrayEquals(byteArrayOf(127, 0, 0, 1), (tunnel.destination as Destination.Ipv4).octets)
        assertEquals(443, tunnel.port)
        assertEquals(UploadPlan.Tunnel, tunnel.upload)

        val absolute = read(
            "POST http://Example.TEST:8080/a?b=1 HTTP/1.1\r\nHost: example.test:8080\r\nContent-Length: 5\r\n" +
                "Proxy-Connection: keep-alive\r\nConnection: X-Drop\r\nX-Drop: 1\r\nProxy-Authorization: x\r\n\r\n",
        )
        // The host is lowercased, and the port comes from the URL.
        assertEquals(Destination.Dns("example.test"), absolute.destination)
        assertEquals(8080, absolute.port)
        assertEquals(UploadPlan.Fixed(5), absolute.upload)
        // An HTTP/1.1 request with Proxy-Connection: keep-alive keeps the connection open.
        assertTrue(absolute.keepAlive)
        // The rewritten head uses origin form and lowercases the body header. It drops
        // Proxy-Connection, Proxy-Authorization and the X-Drop header that Connection names, then
        // ends with Host and a Connection header.
        assertEquals(
            "POST /a?b=1 HTTP/1.1\r\ncontent-length: 5\r\nHost: example.test:8080\r\nConnection: keep-alive\r\n\r\n",
            String(absolute.preface),
        )

        // A Host header holding a bracketed IPv6 literal gives a 16-octet destination.
        val origin = read("GET / HTTP/1.0\r\nHost: [::1]\r\nTransfer-Encoding: chunked\r\n\r\n")
        assertEquals(16, (origin.destination as Destination.Ipv6).octets.size)
        assertEquals(UploadPlan.Chunked, origin.upload)
        assertFalse(origin.keepAlive)
        // HTTP/1.0 goes upstream as HTTP/1.1 with Connection: close.
        assertEquals("GET / HTTP/1.1\r\ntransfer-encoding: chunked\r\nHost: [::1]\r\nConnection: close\r\n\r\n", String(origin.preface))
    }

    @Test
    fun malformedRequestsAreRefused() {
        fun refused(text: String) = assertThrows(ProtocolException::class.java) { read(text) }.message
        // A request line without a version is refused.
        assertEquals("Invalid proxy request line", refused("GET /\r\nHost: a\r\n\r\n"))
        assertEquals("Invalid proxy header name", refused("GET http://a/ HTTP/1.1\r\nBad Name: 1\r\n\r\n"))
        // A bare LF line ending is refused.
        assertEquals("Invalid proxy line ending", refused("GET http://a/ HTTP/1.1\nHost: a\r\n\r\n"))
        assertEquals("Duplicate Host header", refused("GET / HTTP/1.1\r\nHost: a\r\nHost: b\r\n\r\n"))
        assertEquals("CONNECT request cannot have a body", refused("CONNECT a:1 HTTP/1.1\r\nContent-Length: 1\r\n\r\n"))
        // An absolute URL and the Host header must name the same host.
        assertEquals("HTTP Host differs from URL", refused("GET http://a/ HTTP/1.1\r\nHost: b\r\n\r\n"))
        assertEquals("Ambiguous HTTP request body", refused("POST http://a/ HTTP/1.1\r\nContent-Length: 1\r\nTransfer-Encoding: chunked\r\n\r\n"))
        // A Content-Length with a leading zero is refused.
        assertEquals("Invalid Content-Length", refused("POST http://a/ HTTP/1.1\r\nContent-Length: 01\r\n\r\n"))
        // An https URL in absolute form is refused.
        assertEquals("Unsupported proxy URL", refused("GET https://a/ HTTP/1.1\r\n\r\n"))
        // 400 is out of range for an IPv4 octet.
        assertEquals("Invalid IPv4 literal", refused("CONNECT 1.2.3.400:80 HTTP/1.1\r\n\r\n"))
        // Input that ends before the empty line after the headers is refused.
        assertEquals("Proxy request ended before headers", refused("GET http://a/ HTTP/1.1\r\n"))
    }
}
