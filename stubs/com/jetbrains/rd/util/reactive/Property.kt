// Stand-in for the rd framework (not the real library): a property holds a value and tells its listeners of every change.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime

interface ISource<out T> {
  fun advise(lifetime: Lifetime, handler: (T) -> Unit)
}

interface IPropertyView<out T> : ISource<T> {
  val value: T
}

interface IProperty<T> : IPropertyView<T> {
  override var value: T
}

open class Property<T>(initial: T) : IProperty<T> {
  val change = Signal<T>()

  override var value: T = initial
    set(newValue) {
      if (field == newValue) return
      field = newValue
      change.fire(newValue)
    }

  override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
    change.advise(lifetime, handler)
    handler(value)
  }

  fun set(newValue: T) {
    value = newValue
  }
}

fun <T, R> IPropertyView<T>.map(transform: (T) -> R): IPropertyView<R> = object : IPropertyView<R> {
  override val value: R
    get() = transform(this@map.value)

  override fun advise(lifetime: Lifetime, handler: (R) -> Unit) {
    this@map.advise(lifetime) { handler(transform(it)) }
  }
}
