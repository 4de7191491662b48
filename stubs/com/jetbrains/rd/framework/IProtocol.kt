// Stand-in for the rd framework (not the real library): a protocol end that holds one instance of each model extension.
package com.jetbrains.rd.framework

import kotlin.reflect.KClass

interface IProtocol {
  fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

class Protocol(val name: String) : IProtocol {
  private val extensions = HashMap<KClass<*>, Any>()

  @Synchronized
  override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T {
    @Suppress("UNCHECKED_CAST")
    return extensions.getOrPut(clazz, create) as T
  }
}
