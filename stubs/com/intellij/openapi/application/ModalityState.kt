// Stand-in for the IDE platform (not the real library): the modality in which event-thread work may run, carried in a coroutine context.
package com.intellij.openapi.application

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    @JvmStatic
    fun any(): ModalityState = ANY

    /**
     * Always any() here, unlike the platform.
     */
    @JvmStatic
    fun current(): ModalityState = ANY
  }
}

class ModalityStateElement(val modalityState: ModalityState) : AbstractCoroutineContextElement(Key) {
  companion object Key : CoroutineContext.Key<ModalityStateElement>
}

fun ModalityState.asContextElement(): CoroutineContext.Element = ModalityStateElement(this)
