package org.galvono.hmx.core

import java.io.IOException
import java.net.URI
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Opens an HMX session: discovery (GET origin + discovery path, whose redirect names the media URI)
 * and create (POST of the create body to that URI with the bootstrap token as a Bearer token).
 */
class HmxBootstrap(private val client: OkHttpClient) {
    /** A created session and the media URI every later call goes to. */
    class Session(val create: CreateResult, val media: URI)

    @Throws(IOException::class)
    fun connect(profile: HmxProfile, token: String, limits: SessionLimits, batching: Batching, traffic: TrafficProfile): Session {
        val discovery = Request.Builder().url(profile.validate().origin.trimEnd('/') + profile.discoveryPath).build()
        val location = client.newCall(discovery).execute().use { response ->
            if (!response.isRedirect) throw failure(response)
            response.header("Location") ?: throw ProtocolException("Discovery без Location")
        }
        val media = profile.validateMediaLocation(location)
        val create = Request.Builder().url(media.toString())
            .header("Authorization", "Bearer $token")
            .post(ControlCodec.createBody(limits, batching, traffic).toRequestBody())
            .build()
        return client.newCall(create).execute().use { response ->
            if (response.code != 200) throw failure(response)
            // One byte past parseCreateResponse's cap is enough for it to reject an oversized reply.
            Session(ControlCodec.parseCreateResponse(response.peekBody(8193).bytes(), token, limits, batching, traffic), media)
        }
    }

    companion object {
        /** TLS only, with the platform's trust; redirects are read, never followed. */
        fun secureHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS))
            .followRedirects(false)
            .followSslRedirects(false)
            .build()

        /** An expired or revoked session becomes SessionGoneException, any other status a ProtocolException carrying it. */
        internal fun failure(response: Response): Exception {
            val error = ControlCodec.parseErrorCode(response.peekBody(1025).bytes())
            if (error == "session_expired" || error == "session_revoked") return SessionGoneException()
            return ProtocolException("Сервер HMX ответил HTTP ${response.code}", response.code)
        }
    }
}
