// Stand-in for the IDE platform (not the real library): the data a provider reads while it fills a sink.
package com.intellij.openapi.actionSystem

interface DataSnapshot {
  operator fun <T : Any> get(key: DataKey<T>): T?
}
