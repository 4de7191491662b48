// Stand-in for the generated UI automation protocol model (not the real library): borders and margins of a control.
package com.jetbrains.ide.model.uiautomation

open class BeBorder

class BeEmptyBorder : BeBorder()

data class BeMargin(val left: Int, val top: Int, val right: Int, val bottom: Int)

class BeTitledBorder(val title: String, val indent: Int, val margin: BeMargin) : BeBorder()
