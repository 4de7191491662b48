/*
 * Suspends until the solution lifecycle's readyForExtsRegistration value next becomes true, then
 * returns the Boolean result.
 */
package com.jetbrains.rdserver.connection2

import com.jetbrains.rd.ide.model.Solution
import com.jetbrains.rd.util.threading.coroutines.nextTrueValue

class SolutionReadyWaiter(private val solution: Solution) {
    suspend fun await(): Boolean {
        return solution.solutionLifecycle.readyForExtsRegistration.nextTrueValue()
    }
}
