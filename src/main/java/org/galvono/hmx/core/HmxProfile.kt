/*
 * Holds the settings for an HTTPS origin, a discovery route, a media route prefix and a local
 * proxy port, and checks them before use. validate throws ProfileException at the first broken
 * rule and returns the same instance, so calls can chain. validateMediaLocation runs validate
 * first. It then accepts a redirect target only if the target stays on the origin's host and port
 * and names a numeric media ID under the media prefix.
 */
package org.galvono.hmx.core

import java.net.URI

data class HmxProfile(
    val origin: String = "https://origin.example",
    val discoveryPath: String = "/video/random/",
    val proxyPort: Int = 8088,
    val mediaPathPrefix: String = "/media/",
) {
    fun validate(): HmxProfile {
        val parsedOrigin = try {
            URI(origin)
        } catch (_: Exception) {
            throw ProfileException("Неверный HTTPS origin")
        }
        // An absent port parses as -1 and is allowed, while an explicit port 0 is refused.
        if (parsedOrigin.scheme != "https" || parsedOrigin.host.isNullOrBlank() || parsedOrigin.rawUserInfo != null ||
            (parsedOrigin.rawPath != null && parsedOrigin.rawPath != "" && parsedOrigin.rawPath != "/") ||
            parsedOrigin.rawQuery != null || parsedOrigin.rawFragment != null ||
            parsedOrigin.port !in -1..65535 || parsedOrigin.port == 0
        ) throw ProfileException("Нужен HTTPS origin без пути, логина и параметров")
        // Neither route may be a prefix of the other, so "/video/" together with "/video/x/"
        // fails.
        if (!discoveryPath.isValidRoute() || !mediaPathPrefix.isValidRoute() ||
            discoveryPath.startsWith(mediaPathPrefix) || mediaPathPrefix.startsWith(discoveryPath)
        ) throw ProfileException("Пути discovery и медиа должны быть раздельными ASCII-маршрутами с / в конце")
        if (proxyPort !in 1024..65535) throw ProfileException("Локальный порт должен быть 1024–65535")
        return this
    }

    fun validateMediaLocation(location: String): URI {
        val profile = validate()
        val uri = try { URI(location) } catch (_: Exception) { throw ProfileException("Неверный Location") }
        val requestedPort = if (uri.port == -1) 443 else uri.port
        val expectedOrigin = URI(profile.origin)
        val expectedPort = if (expectedOrigin.port == -1) 443 else expectedOrigin.port
        if (uri.scheme != "https" || uri.host == null || !uri.host.equals(expectedOrigin.host, true) ||
            requestedPort != expectedPort || uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null
        ) throw ProfileException("Location выходит за пределы HTTPS origin")
        // The path must be the media prefix followed by a decimal ID without a leading zero.
        if (uri.rawPath?.removePrefix(profile.mediaPathPrefix)?.let { suffix ->
                suffix == uri.rawPath || suffix.isEmpty() || suffix.startsWith('0') || !suffix.all { it in '0'..'9' }
            } ?: true
        ) throw ProfileException("Location не указывает на медиа ID")
        // With the prefix "/media/", only a path like "/media/42" reaches here. "/media/042",
        // "/media/" and "/other/42" (which removePrefix leaves unchanged) were all thrown out
        // above.
        return uri
    }

    /**
     * A route must be at least three characters, such as "/a/", using only ASCII letters, digits,
     * '/', '-' and '_'.
     */
    private fun String.isValidRoute() = length >= 3 && startsWith('/') && endsWith('/') && !contains("//") &&
        all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '/' || it == '-' || it == '_' }
}
