// Stand-in for the rd framework (not the real library): a lifetime runs its termination actions, nested ones first, when terminated.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  private val actions = ArrayList<() -> Unit>()

  @Volatile
  var isAlive: Boolean = true
    private set

  fun onTermination(action: () -> Unit) {
    val runNow = synchronized(actions) {
      if (isAlive) actions.add(action)
      !isAlive
    }
    if (runNow) action()
  }

  fun createNested(): LifetimeDefinition {
    val nested = LifetimeDefinition()
    onTermination { nested.terminate() }
    return nested
  }

  protected fun terminateLifetime(): Boolean {
    val toRun = synchronized(actions) {
      if (!isAlive) return false
      isAlive = false
      actions.reversed().also { actions.clear() }
    }
    toRun.forEach { it() }
    return true
  }

  companion object {
    val Eternal: Lifetime = Lifetime()

    inline fun <T> using(block: (Lifetime) -> T): T {
      val definition = LifetimeDefinition()
      try {
        return block(definition)
      }
      finally {
        definition.terminate()
      }
    }
  }

  val coroutineScope: kotlinx.coroutines.CoroutineScope by lazy {
    kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.SupervisorJob()).also { scope -> onTermination { scope.coroutineContext[kotlinx.coroutines.Job]?.cancel() } }
  }

  /**
   * Returns nothing here, while rd's bracketIfAlive returns the opening's result, or null when the
   * lifetime is no longer alive.
   */
  fun bracketIfAlive(opening: () -> Unit, terminationAction: () -> Unit) {
    if (!isAlive) return
    opening()
    onTermination(terminationAction)
  }
}

class LifetimeDefinition : Lifetime() {
  val lifetime: Lifetime
    get() = this

  fun terminate(): Boolean = terminateLifetime()
}

val Lifetime.isNotAlive: Boolean
  get() = !isAlive

@Suppress("EXTENSION_SHADOWED_BY_MEMBER")
val Lifetime.isAlive: Boolean
  get() = isAlive
