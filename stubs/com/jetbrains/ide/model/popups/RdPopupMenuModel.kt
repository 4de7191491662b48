// Stand-in for the generated popups protocol model (not the real library): a popup menu, its items, submenus and intention previews.
package com.jetbrains.ide.model.popups

import com.jetbrains.ide.model.uiautomation.IconModel
import com.jetbrains.ide.model.uiautomation.RdRichText
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Property

enum class RdPopupMenuItemKind {
  ErrorFix,
  InspectionFix,
  Intention,
  Gutter,
  Notification,
  Other
}

enum class RdPopupMenuItemPriority {
  TOP,
  HIGH,
  NORMAL,
  LOW,
  BOTTOM
}

open class RdPopupWindowContext

class RdDefaultPopupWindowContext : RdPopupWindowContext()

data class RdCustomizableIntentionActionProperties(val showIcon: Boolean, val selectable: Boolean, val showSubmenu: Boolean, val tooltip: String?)

data class RdPopupMenuModelItem(
  val id: Int,
  val icon: IconModel?,
  val selectedIcon: IconModel?,
  val text: RdRichText,
  val shortcut: RdRichText?,
  val actionId: String?,
  val description: String?,
  val tooltip: String?,
  val isSeparator: Boolean,
  val isEnabled: Boolean,
  val hasChildren: Boolean,
  val isChecked: Boolean,
  val children: List<RdPopupMenuModelItem>,
  val kind: RdPopupMenuItemKind,
  val priority: RdPopupMenuItemPriority?,
  val customizableProperties: RdCustomizableIntentionActionProperties?,
)

data class RdPopupMenuModelItems(val items: List<RdPopupMenuModelItem>, val selectedIndex: Int, val firstVisibleIndex: Int)

open class RdIntentionPreviewInfo

class RdIntentionPreviewHtml(val html: String) : RdIntentionPreviewInfo()

class RdIntentionPreviewDiff(val fileName: String, val originalText: String, val modifiedText: String) : RdIntentionPreviewInfo()

class RdPopupSubmenuModel(val title: String?, val speedSearch: Boolean, val closeOnExecute: Boolean) {
  val items = Property<RdPopupMenuModelItems?>(null)
  val executeItem = RdCall<Int, Boolean>()
  val isPrepared = Property(false)
}

class RdPopupSubmenuExpand(val expandedItem: Int) {
  val submenu = Property<RdPopupSubmenuModel?>(null)
}

/**
 * In this stub the items, calls and flags of menus and submenus are local reactive values that
 * nothing serializes, unlike the generated rd model, which binds them to the protocol so the
 * client sees every change.
 */
class RdPopupMenuModel(val adText: List<String>, val windowContext: RdPopupWindowContext, val title: String?, val speedSearch: Boolean, val closeOnExecute: Boolean) {
  val items = Property<RdPopupMenuModelItems?>(null)
  val executeItem = RdCall<Int, Boolean>()
  val previewItem = RdCall<Int, RdIntentionPreviewInfo?>()
  val expandSubmenu = Property<RdPopupSubmenuExpand?>(null)
  val isPrepared = Property(false)
}

class RdIntentionsMenuModel {
  val requestMenu = RdCall<Int, RdPopupMenuModel?>()
}

val com.jetbrains.rd.framework.IProtocol.intentionsMenuModel: RdIntentionsMenuModel
  get() = getOrCreateExtension(RdIntentionsMenuModel::class) { RdIntentionsMenuModel() }
