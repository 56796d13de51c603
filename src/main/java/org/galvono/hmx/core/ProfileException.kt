package org.galvono.hmx.core

/** A supplied profile is invalid. */
class ProfileException(message: String) : IllegalArgumentException(message)
