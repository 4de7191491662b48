// Stand-in for the IDE platform (not the real library): where a tool window sits, how it is shown, how its contents are laid out.
package com.intellij.openapi.wm

enum class ToolWindowAnchor { LEFT, RIGHT, BOTTOM }

enum class ToolWindowType { DOCKED, FLOATING }

enum class ToolWindowContentUiType { TABBED, COMBO }
