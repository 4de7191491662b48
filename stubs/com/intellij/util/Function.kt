// Stand-in for the IDE platform (not the real library): a function from one value to another, and a processor of values.
package com.intellij.util

fun interface Function<Param, Result> {
  fun `fun`(param: Param): Result
}

interface Processor<T>
