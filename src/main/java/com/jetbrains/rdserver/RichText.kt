/*
 * Turns a string into one-part rich text holding an optional foreground color's RGB value; the
 * attributed variant passes no color.
 */
package com.jetbrains.rdserver

import com.jetbrains.ide.model.uiautomation.RdRichText
import com.jetbrains.ide.model.uiautomation.RdRichTextPart
import java.awt.Color

fun String.toRichText(foreground: Color? = null): RdRichText = RdRichText(listOf(RdRichTextPart(this, foreground?.rgb)))

fun String.toRichAttributedText(): RdRichText = toRichText()
