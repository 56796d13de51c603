package org.galvono.hmx.core

/** A fail-closed wire-codec rejection with a stable non-secret category. */
class WireException(val reason: WireError) : IllegalArgumentException(reason.name)
