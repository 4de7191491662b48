// Stand-in for the IDE platform (not the real library): where a data provider puts its values and lazily computed values by key.
package com.intellij.openapi.actionSystem

interface DataSink {
  fun <T : Any> set(key: DataKey<T>, data: T?)
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?)
  fun <T : Any> lazyNull(key: DataKey<T>)
}
