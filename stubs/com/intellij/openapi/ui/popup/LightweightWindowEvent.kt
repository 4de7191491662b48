// Stand-in for the IDE platform (not the real library): the popup or balloon an event is about, and whether it closed with OK.
package com.intellij.openapi.ui.popup

class LightweightWindowEvent @JvmOverloads constructor(val source: Any, val isOk: Boolean = false)
