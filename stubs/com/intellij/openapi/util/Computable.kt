// Stand-in for the IDE platform (not the real library): a computation giving a value.
package com.intellij.openapi.util

/**
 * Unlike the platform's Computable, this stub declares no compute method.
 */
interface Computable<T>
