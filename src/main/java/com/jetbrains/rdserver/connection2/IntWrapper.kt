/*
 * Wraps one Int as a session slot; equality and hashing use only that value, and the string form
 * appends it to a fixed prefix.
 */
package com.jetbrains.rdserver.connection2

/**
 * A session slot that wraps a single integer value.
 */
class IntWrapper(val intValue: Int) : SessionSlot {

    operator fun component1(): Int = intValue

    /**
     * Without an argument, yields a new equal copy.
     */
    fun withValue(value: Int = intValue) = IntWrapper(value)


    override fun toString(): String {
        return "$prefix${intValue}"
    }

    override fun hashCode(): Int {
        return intValue.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is IntWrapper && intValue == other.intValue
    }

    companion object {
        private val prefix = ""
    }
}
