/*
 * Defines a closed set of frame variants, each reporting a fixed kind number from 1 to 8 and a
 * stream id, so a when over WireFrame can cover every case without an else branch.
 */
package org.galvono.hmx.core

public sealed interface WireFrame {
    public val kind: Int
    public val streamId: ULong
    public data class Open(override val streamId: ULong, val destination: Destination, val port: Int) : WireFrame {
        override val kind: Int = 1
    }

    public data class OpenOk(override val streamId: ULong) : WireFrame {
        override val kind: Int = 2
    }

    public data class OpenErr(override val streamId: ULong, val code: Int, val message: String) : WireFrame {
        override val kind: Int = 3
    }

    /**
     * Not a data class, so equals and hashCode are those of the object itself, not of its
     * fields.
     */
    public class Data(override val streamId: ULong, public val offset: ULong, public val bytes: ByteArray) : WireFrame {
        override val kind: Int = 4
    }

    public data class Fin(override val streamId: ULong, val finalOffset: ULong) : WireFrame {
        override val kind: Int = 5
    }

    public data class Reset(override val streamId: ULong, val code: Int, val message: String) : WireFrame {
        override val kind: Int = 6
    }

    public data class Window(override val streamId: ULong, val receiveLimit: ULong) : WireFrame {
        override val kind: Int = 7
    }

    public data class SessionWindow(val receiveLimit: ULong) : WireFrame {
        /**
         * Declared in the body rather than the constructor, so it starts at 0 and is left out of
         * equals, hashCode, toString and copy; two SessionWindow frames differ only by
         * receiveLimit.
         */
        override var streamId: ULong = 0u
            private set

        override val kind: Int = 8
    }
}
