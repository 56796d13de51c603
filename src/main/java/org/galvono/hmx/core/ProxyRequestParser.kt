/*
 * Reads one HTTP/1.x proxy request header, validates it strictly and turns it into a ProxyRequest
 * holding the destination, port, body upload plan and, for plain HTTP, a rewritten header to send
 * upstream. read collects bytes until the blank line that ends the header and passes them to
 * parse. parse checks characters, line endings, the request line and the fields, then branches:
 * CONNECT yields a tunnel with no header bytes, while other methods must name an http URL and get
 * an origin-form HTTP/1.1 header. parseAuthority and destination are shared by both branches to
 * normalize host and port and to classify the host as IPv6, IPv4 or DNS name.
 */
package org.galvono.hmx.core

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.IDN
import java.net.Inet6Address
import java.net.InetAddress
import java.net.URI

object ProxyRequestParser {
    /**
     * Upper bound on header bytes, enforced both while reading and in parse, so the accepted sizes
     * of the two agree.
     */
    private const val MAX_HEADER = 16_384
    /**
     * Method must be a token, the target any run of non-space characters, and the version HTTP/1.0
     * or HTTP/1.1; matchEntire rejects any trailing text.
     */
    private val requestLine = Regex("([!#$%&'*+.^_`|~0-9A-Za-z-]+) (\\S+) HTTP/1\\.[01]")
    private val fieldName = Regex("[!#$%&'*+.^_`|~0-9A-Za-z-]+")

    @Throws(IOException::class)
    fun read(input: InputStream, firstByte: Int? = null): ProxyRequest {
        val output = ByteArrayOutputStream()
        // Holds the last four bytes packed into an Int; each shift by 8 pushes the oldest byte out
        // of the 32 bits, so after the bytes CR LF CR LF it equals 0x0d0a0d0a.
        var seen = 0
        // A byte the caller has already taken from the stream is stored first and counted toward
        // the terminator.
        firstByte?.let {
            require(it in 0..255)
            output.write(it)
            seen = it
        }
        while (true) {
            val next = input.read()
            if (next < 0) throw ProtocolException("Proxy request ended before headers")
            // The size check comes before the write, so a header ending exactly at byte 16384 is
            // still accepted and any longer one fails.
            if (output.size() >= MAX_HEADER) throw ProtocolException("Proxy request headers too large")
            output.write(next)
            seen = (seen shl 8) or next
            if (seen == 0x0d0a0d0a) return parse(output.toByteArray())
        }
    }

    fun parse(raw: ByteArray): ProxyRequest {
        // Besides the size range, the bytes must end with the empty line that terminates the
        // header.
        if (raw.size !in 8..MAX_HEADER || !raw.takeLast(4).toByteArray().contentEquals("\r\n\r\n".toByteArray())) {
            throw ProtocolException("Invalid proxy request header")
        }
        raw.forEach {
            val value = it.toInt() and 0xff
            // Only printable ASCII plus tab, CR and LF pass, so the US-ASCII decoding below loses
            // nothing.
            if (value !in 32..126 && value != 9 && value != 13 && value != 10) {
                throw ProtocolException("Invalid proxy request character")
            }
        }
        // Every CR must be followed by LF and every LF preceded by CR, so splitting on CRLF leaves
        // no bare CR or LF inside a line.
        raw.indices.forEach {
            if (raw[it] == 13.toByte())
                if (!(it + 1 < raw.size && raw[it + 1] == 10.toByte())) throw ProtocolException("Invalid proxy line ending")
            if (raw[it] == 10.toByte())
                if (!(it > 0 && raw[it - 1] == 13.toByte())) throw ProtocolException("Invalid proxy line ending")
        }
        // Dropping the last four characters removes the terminating blank line; the first element
        // is the request line.
        val lines = String(raw, Charsets.US_ASCII).dropLast(4).split("\r\n")
        val match = requestLine.matchEntire(lines.first()) ?: throw ProtocolException("Invalid proxy request line")
        val method = match.groupValues[1]
        val target = match.groupValues[2]
        val headers = lines.drop(1).map {
            // An empty line here means a second blank line, and a leading space or tab is a folded
            // continuation line; both are rejected.
            if (it.isEmpty() || it.startsWith(' ') || it.startsWith('\t')) {
                throw ProtocolException("Invalid proxy header continuation")
            }
            val colon = it.indexOf(':')
            if (colon < 1 || !fieldName.matches(it.substring(0, colon))) {
                throw ProtocolException("Invalid proxy header name")
            }
            // Names are lowercased so the lookups below can compare against lowercase literals;
            // values are trimmed of surrounding whitespace.
            it.substring(0, colon).lowercase() to it.substring(colon + 1).trim()
        }
        val hosts = headers.filter { it.first == "host" }.map { it.second }
        if (hosts.size > 1) throw ProtocolException("Duplicate Host header")
        if (method.equals("CONNECT", true)) {
            if (!(headers.none { it.first == "content-length" } && headers.none { it.first == "transfer-encoding" })) {
                throw ProtocolException("CONNECT request cannot have a body")
            }
            // A null default port makes the CONNECT target carry an explicit port, such as
            // example.com:443.
            val authority = parseAuthority(target, null)
            // Host may omit its port and then takes the target's, so target example.com:443 and
            // Host Example.com both give example.com and 443.
            if (hosts.isNotEmpty() && parseAuthority(hosts.single(), authority.second) != authority) {
                throw ProtocolException("CONNECT Host differs from target")
            }
            return ProxyRequest(destination(authority.first), authority.second, UploadPlan.Tunnel, ByteArray(0))
        }
        // Origin-form targets such as /a?b are rebuilt into an absolute URL from the single Host
        // header; a leading // would be read as an authority by URI.
        val absolute = if (target.startsWith('/')) {
            if (target.startsWith("//") || target.contains('\\') || hosts.size != 1) {
                throw ProtocolException("Invalid origin-form proxy URL")
            }
            // Called only to validate the Host value; the result is discarded.
            parseAuthority(hosts.single(), 80)
            "http://${hosts.single()}$target"
        } else target
        val uri = try {
            URI(absolute)
        } catch (_: Exception) {
            throw ProtocolException("Invalid absolute proxy URL")
        }
        if (!(
            uri.isAbsolute && uri.scheme.equals("http", true) && uri.host != null &&
                uri.rawUserInfo == null && uri.rawFragment == null && uri.port <= 65_535
            )
        ) {
            throw ProtocolException("Unsupported proxy URL")
        }
        val host = uri.host.lowercase()
        // URI reports -1 when no port is written, which maps to the http default 80.
        val port = if (uri.port < 0) 80 else uri.port
        if (port == 0) throw ProtocolException("Invalid proxy target port")
        if (hosts.isNotEmpty() && parseAuthority(hosts.single(), 80) != host to port) {
            throw ProtocolException("HTTP Host differs from URL")
        }
        val values = headers.filter { it.first == "content-length" }.map { it.second }
        val encodings = headers.filter { it.first == "transfer-encoding" }.map { it.second }
        // At most one Content-Length and at most one Transfer-Encoding may appear, and never both
        // together.
        if (!(values.size <= 1 && encodings.size <= 1 && !(values.isNotEmpty() && encodings.isNotEmpty()))) {
            throw ProtocolException("Ambiguous HTTP request body")
        }
        val upload = when {
            encodings.isNotEmpty() -> {
                // Only a lone chunked coding is accepted, in any letter case; a list such as gzip,
                // chunked is refused.
                if (!encodings.single().equals("chunked", true)) throw ProtocolException("Unsupported Transfer-Encoding")
                UploadPlan.Chunked
            }
            values.isNotEmpty() -> {
                val value = values.single()
                // Digits only, with no leading zero unless the value is exactly 0, so 007 fails
                // and 0 passes.
                if (!(value.isNotEmpty() && (value.length == 1 || value[0] != '0') && value.all { it in '0'..'9' })) {
                    throw ProtocolException("Invalid Content-Length")
                }
                // toLongOrNull returns null when the digits exceed the Long range, for example a
                // 20-digit length.
                UploadPlan.Fixed(value.toLongOrNull() ?: throw ProtocolException("Content-Length overflow"))
            }
            else -> UploadPlan.Fixed(0)
        }
        val path = uri.rawPath?.takeIf { it.isNotEmpty() } ?: "/"
        val query = uri.rawQuery?.let { "?$it" } ?: ""
        val requestTarget = path + query
        val connectionTokens = headers.filter { it.first == "connection" }
            .flatMap { it.second.split(',') }.map { it.trim().lowercase() }.toSet()
        val proxyTokens = headers.filter { it.first == "proxy-connection" }
            .flatMap { it.second.split(',') }.map { it.trim().lowercase() }.toSet()
        // A close token in either header wins; otherwise the connection stays open for an HTTP/1.1
        // request line or an explicit keep-alive token, so HTTP/1.0 with Proxy-Connection:
        // keep-alive stays open.
        val upstreamKeepAlive = "close" !in connectionTokens && "close" !in proxyTokens &&
            (lines.first().endsWith("HTTP/1.1") || "keep-alive" in connectionTokens || "keep-alive" in proxyTokens)
        // Refuses Upgrade, and Connection tokens naming Host, framing or Upgrade fields, because
        // those names would otherwise be stripped from the forwarded header.
        if (!(
            headers.none { it.first == "upgrade" } &&
                connectionTokens.none { it in setOf("host", "content-length", "transfer-encoding", "upgrade") }
            )
        ) {
            throw ProtocolException("Unsupported hop-by-hop request")
        }
        // Fields named in Connection are dropped along with the fixed hop-by-hop names.
        val forbidden = connectionTokens + setOf(
            "connection",
            "proxy-connection",
            "proxy-authorization",
            "keep-alive",
            "upgrade"
        )
        val rewritten = buildString {
            append("$method $requestTarget HTTP/1.1\r\n")
            headers.forEach { (name, value) -> if (name !in forbidden && name != "host") append("$name: $value\r\n") }
            // Host is regenerated from the URL, with the port left out when it is 80, and a single
            // Connection field replaces the client's.
            append("Host: ${authority(host, port, 80)}\r\n")
            append(if (upstreamKeepAlive) "Connection: keep-alive\r\n\r\n" else "Connection: close\r\n\r\n")
        }
        return ProxyRequest(destination(host), port, upload, rewritten.toByteArray(Charsets.US_ASCII), upstreamKeepAlive)
    }

    /**
     * Splits host[:port], keeping IPv6 brackets on the host, and returns the lowercased host with
     * a port in 1..65535, where a null default makes the port mandatory.
     */
    private fun parseAuthority(text: String, defaultPort: Int?): Pair<String, Int> {
        val trimmed = text.trim()
        val host: String
        val portText = when {
            trimmed.startsWith('[') -> {
                val end = trimmed.indexOf(']')
                if (end <= 1) throw ProtocolException("Invalid IPv6 authority")
                host = trimmed.substring(0, end + 1)
                // After the closing bracket only nothing or a colon followed by a port may follow,
                // so [::1]x is rejected.
                trimmed.substring(end + 1).ifEmpty { null }?.let {
                    if (!it.startsWith(':')) throw ProtocolException("Invalid authority")
                    it.drop(1)
                }
            }
            ':' in trimmed -> {
                host = trimmed.substringBeforeLast(':')
                trimmed.substringAfterLast(':')
            }
            else -> {
                host = trimmed
                null
            }
        }
        if (host.isEmpty() || !host.all { !it.isWhitespace() && it !in "@/" }) {
            throw ProtocolException("Invalid authority host")
        }
        // A trailing colon with no digits, as in host:, is rejected instead of falling back to the
        // default.
        if (portText != null && portText.isEmpty()) throw ProtocolException("Invalid authority port")
        val port = portText?.let {
            if (!it.all { c -> c in '0'..'9' }) throw ProtocolException("Invalid authority port")
            // toIntOrNull fails on digit strings beyond Int range, such as 99999999999.
            it.toIntOrNull() ?: throw ProtocolException("Invalid authority port")
        } ?: (defaultPort ?: throw ProtocolException("Missing authority port"))
        if (port !in 1..65_535) throw ProtocolException("Invalid authority port")
        return host.lowercase() to port
    }

    private fun authority(host: String, port: Int, defaultPort: Int): String =
        if (port == defaultPort) host else "$host:$port"

    private fun destination(host: String): Destination {
        val lower = host.lowercase()
        if (lower.startsWith('[') && lower.endsWith(']')) {
            val literal = lower.substring(1, lower.length - 1)
            // Limits the bracketed text to hex digits, colons and dots before it reaches
            // getByName.
            if (!literal.all { it in "0123456789abcdef:." }) throw ProtocolException("Invalid IPv6 literal")
            val address = try {
                InetAddress.getByName(literal)
            } catch (_: Exception) {
                throw ProtocolException("Invalid IPv6 literal")
            }
            if (address !is Inet6Address) throw ProtocolException("Invalid IPv6 literal")
            return Destination.Ipv6(address.address)
        }
        val octets = lower.split('.')
        if (octets.size == 4 && octets.all { it.isNotEmpty() && it.all(Char::isDigit) }) {
            val values = octets.map { it.toIntOrNull() ?: -1 }
            if (!values.all { it in 0..255 }) throw ProtocolException("Invalid IPv4 literal")
            return Destination.Ipv4(values.map(Int::toByte).toByteArray())
        }
        val ascii = try {
            // IDN converts Unicode labels to their ASCII form and throws on labels it cannot
            // convert.
            IDN.toASCII(lower).lowercase()
        } catch (_: Exception) {
            throw ProtocolException("Invalid DNS name")
        }
        // Encoding an Open frame rejects names the wire format cannot carry.
        return Destination.Dns(ascii).also { WireCodec.encode(listOf(WireFrame.Open(1uL, it, 80))) }
    }
}
