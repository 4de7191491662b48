// Stand-in for the generated protocol model (not the real library): a client's input events and the windows they name.
package com.jetbrains.rd.ide.model

abstract class LxEvent

class LxKeyEvent(val id: Int, val keyCode: Int, val keyChar: Char, val modifiers: Int) : LxEvent()

open class LxMouseEventBase(val id: Int, val x: Int, val y: Int, val button: Int, val clickCount: Int, val modifiers: Int) : LxEvent()

class LxInputMethodEvent(val text: String, val selectPreviousCharacter: Boolean) : LxEvent()

class LxWindowEvent(val id: Int, val opposite: LxWindowRef?) : LxEvent()

abstract class LxWindowRef

class LxIdeFrameRef : LxWindowRef()

class LxNonLuxWindowRef : LxWindowRef()

class LxLuxWindowRef(val id: Int) : LxWindowRef()

class LxPopupWindowRef(val id: Int) : LxWindowRef()
