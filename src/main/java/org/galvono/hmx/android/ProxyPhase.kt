/*
 * Lifecycle states of the proxy connection, as persisted by ProxyStatusStore.
 */
package org.galvono.hmx.android

enum class ProxyPhase { STOPPED, CONNECTING, RUNNING, ERROR }
