package org.galvono.hmx.core

/** Request and response header names that the create reply assigns to the session. */
data class HeaderNames(
    val operation: String,
    val session: String,
    val batchSeq: String,
    val s2cAck: String,
    val c2sAck: String,
) {
    /** Each name is a lowercase HTTP token of 1 to 64 characters, and no two are alike. */
    fun validate(): HeaderNames {
        val all = listOf(operation, session, batchSeq, s2cAck, c2sAck)
        if (!all.all { it.matches(Regex("[a-z0-9][a-z0-9-]{0,63}")) } || all.toSet().size != all.size) {
            throw ProtocolException("Неверные имена заголовков HMX")
        }
        return this
    }
}
