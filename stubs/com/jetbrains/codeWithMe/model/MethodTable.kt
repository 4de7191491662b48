// Stand-in for the protocol helpers (not the real library): platform methods reached by id through reflection.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object MethodTable {
  private val methods: Map<Long, Method> = mapOf(-5218646100005702814L to System::class.java.getMethod("currentTimeMillis"))

  fun arguments(): Array<Any?> = emptyArray()

  fun lookup(id: Long, key: Long): Method = methods[id] ?: throw NoSuchMethodException(id.toString())
}
