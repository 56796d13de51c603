/*
 * The three ways an upload body can be sent: fixed length, chunked, or tunnel.
 */
package org.galvono.hmx.core

sealed interface UploadPlan {
    data class Fixed(val bytes: Long) : UploadPlan
    data object Chunked : UploadPlan
    data object Tunnel : UploadPlan
}
