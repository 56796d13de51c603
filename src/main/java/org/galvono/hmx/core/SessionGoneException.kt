/*
 * IOException subtype with a fixed message; handlers catching IOException also catch it.
 */
package org.galvono.hmx.core

import java.io.IOException

class SessionGoneException : IOException("HMX session expired or access was revoked")
