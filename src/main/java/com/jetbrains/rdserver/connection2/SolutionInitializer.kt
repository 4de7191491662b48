/*
 * Sets the solution lifecycle's readyForExtsRegistration flag to true when initialized.
 */
package com.jetbrains.rdserver.connection2

import com.jetbrains.rd.ide.model.Solution

internal class SolutionInitializer(private val solution: Solution) {
  fun initialize() {
    solution.solutionLifecycle.readyForExtsRegistration.value = true
  }
}
