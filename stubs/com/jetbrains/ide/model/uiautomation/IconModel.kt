// Stand-in for the generated UI automation protocol model (not the real library): an icon as the client receives it.
package com.jetbrains.ide.model.uiautomation

data class IconModel(val id: String, val width: Int, val height: Int)
