/*
 * Models one proxy request as a destination, port, upload plan, preface bytes and keep-alive flag,
 * with a target check that looks only at destination and port, and hand-written equality over all
 * five fields.
 */
package org.galvono.hmx.core

data class ProxyRequest(
    val destination: Destination,
    val port: Int,
    val upload: UploadPlan,
    val preface: ByteArray,
    val keepAlive: Boolean = false,
) {
    /** IP destinations match on their address bytes, DNS destinations on equality. */
    fun hasSameTarget(other: ProxyRequest): Boolean =
        port == other.port && when (destination) {
            is Destination.Ipv4 -> other.destination is Destination.Ipv4 && destination.octets.contentEquals(other.destination.octets)
            is Destination.Ipv6 -> other.destination is Destination.Ipv6 && destination.octets.contentEquals(other.destination.octets)
            is Destination.Dns -> destination == other.destination
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProxyRequest) return false
        // The preface array is compared by reference.
        return destination == other.destination &&
            port == other.port &&
            upload == other.upload &&
            preface == other.preface &&
            keepAlive == other.keepAlive
    }

    /**
     * Folds the five fields together with the usual multiply-by-31 scheme; hashing the preface by
     * content still agrees with equals, since one array always yields one content hash.
     */
    override fun hashCode(): Int {
        var result = destination.hashCode()
        result = 31 * result + port
        result = 31 * result + upload.hashCode()
        result = 31 * result + preface.contentHashCode()
        result = 31 * result + keepAlive.hashCode()
        return result
    }
}
