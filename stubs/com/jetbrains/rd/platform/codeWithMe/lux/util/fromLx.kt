// Stand-in for the split-mode platform helpers (not the real library): a client's input event built as an AWT event on a window; null if it is none of its kind.
@file:Suppress("UNUSED_PARAMETER")

package com.jetbrains.rd.platform.codeWithMe.lux.util

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.ide.model.LxInputMethodEvent
import com.jetbrains.rd.ide.model.LxKeyEvent
import com.jetbrains.rd.ide.model.LxMouseEventBase
import com.jetbrains.rd.ide.model.LxWindowEvent
import com.jetbrains.rd.ide.model.LxWindowRef
import java.awt.Component
import java.awt.Window
import java.awt.event.InputMethodEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.WindowEvent
import java.text.AttributedString

// Keys and text go to the component of the window that has (or would get) the focus.
private fun Window.focusTarget(): Component = mostRecentFocusOwner ?: focusTraversalPolicy?.getInitialComponent(this) ?: this

fun LxKeyEvent.fromLx(clientId: ClientId, target: Window): KeyEvent? =
  if (id in KeyEvent.KEY_FIRST..KeyEvent.KEY_LAST) KeyEvent(target.focusTarget(), id, System.currentTimeMillis(), modifiers, keyCode, keyChar) else null

fun LxMouseEventBase.fromLx(clientId: ClientId, target: Window, popupTrigger: Boolean, refEvent: MouseEvent?): MouseEvent? =
  if (id in MouseEvent.MOUSE_FIRST..MouseEvent.MOUSE_LAST) MouseEvent(target, id, System.currentTimeMillis(), modifiers, x, y, clickCount, popupTrigger, button) else null

fun LxInputMethodEvent.fromLx(clientId: ClientId, target: Window): InputMethodEvent? =
  if (text.isEmpty()) null
  else InputMethodEvent(target.focusTarget(), InputMethodEvent.INPUT_METHOD_TEXT_CHANGED, AttributedString(text).iterator, text.length, null, null)

fun LxWindowEvent.fromLx(clientId: ClientId, target: Window, resolveWindow: (LxWindowRef?) -> Window?): WindowEvent? =
  if (id in WindowEvent.WINDOW_FIRST..WindowEvent.WINDOW_LAST) WindowEvent(target, id, resolveWindow(opposite), 0, 0) else null
