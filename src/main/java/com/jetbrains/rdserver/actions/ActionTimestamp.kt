/*
 * Pairs a typed, named key with a client model; subclasses supply the data an action reads.
 */
package com.jetbrains.rdserver.actions

class ActionTimestampKey<T : ActionTimestamp<M>, M : Any>(val name: String)

abstract class ActionTimestamp<M : Any>(val key: ActionTimestampKey<*, M>, val model: M) {
  abstract fun getData(): Any?
}
