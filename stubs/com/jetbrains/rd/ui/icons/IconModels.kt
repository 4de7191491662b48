// Stand-in for the split-mode UI helpers (not the real library): an icon as a protocol model.
package com.jetbrains.rd.ui.icons

import com.jetbrains.ide.model.uiautomation.IconModel
import javax.swing.Icon

fun Icon.toModel(): IconModel = IconModel(javaClass.name, iconWidth, iconHeight)
