// Stand-in for the generated protocol model (not the real library): a client's solution and its lifecycle.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

class SolutionLifecycle {
  val readyForExtsRegistration: IProperty<Boolean> = Property(false)
}

class Solution {
  val solutionLifecycle: SolutionLifecycle = SolutionLifecycle()
}

val IProtocol.solution: Solution
  get() = getOrCreateExtension(Solution::class) { Solution() }
