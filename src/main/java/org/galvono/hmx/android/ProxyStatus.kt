/*
 * A proxy phase paired with a free-text detail.
 */
package org.galvono.hmx.android

data class ProxyStatus(val phase: ProxyPhase, val detail: String)
