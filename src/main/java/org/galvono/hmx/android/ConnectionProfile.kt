/*
 * Holds one connection profile; `active` marks the one the settings screen names.
 */
package org.galvono.hmx.android

data class ConnectionProfile(val id: String, val name: String, val active: Boolean)
