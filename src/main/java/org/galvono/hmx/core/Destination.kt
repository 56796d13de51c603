package org.galvono.hmx.core

/** Where an OPEN asks the remote to connect: an IP address or a DNS name. */
sealed interface Destination {
    class Ipv4(val octets: ByteArray) : Destination

    class Ipv6(val octets: ByteArray) : Destination

    data class Dns(val name: String) : Destination
}
