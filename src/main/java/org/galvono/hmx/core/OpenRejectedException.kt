package org.galvono.hmx.core

import java.io.IOException

/** The remote rejected an OPEN. */
class OpenRejectedException(val code: Int) : IOException("HMX OPEN rejected ($code)")
