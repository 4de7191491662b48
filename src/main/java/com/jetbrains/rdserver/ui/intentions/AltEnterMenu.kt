/*
 * Turns an IntentionAction list from CachedIntentions into a popup menu model for the remote
 * client, then answers the client's execute, preview and submenu-expand requests for that menu.
 * Each converted item gets a fresh id from idCounter, recorded in itemsById and/or actionsById.
 * Every later request resolves its id only through those maps, so createModel must run before any
 * request arrives. Execute and preview both hide hints, stop when the lifetime, project or editor
 * is gone, and read the PSI file only with documents committed. The private helpers at the bottom
 * keep a lazily decoded string table used for the log messages.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.hint.HintManager
import com.intellij.codeInsight.intention.CustomizableIntentionAction
import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionDelegate
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.ShowIntentionActionsHandler
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewComputable
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.ReadConstraint
import com.intellij.openapi.application.constrainedReadAction
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.intellij.openapi.util.Iconable
import com.intellij.psi.util.PsiUtilBase
import com.jetbrains.ide.model.popups.RdCustomizableIntentionActionProperties
import com.jetbrains.ide.model.popups.RdDefaultPopupWindowContext
import com.jetbrains.ide.model.popups.RdIntentionPreviewInfo
import com.jetbrains.ide.model.popups.RdPopupMenuItemKind
import com.jetbrains.ide.model.popups.RdPopupMenuItemPriority
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.ide.model.popups.RdPopupMenuModelItem
import com.jetbrains.ide.model.popups.RdPopupMenuModelItems
import com.jetbrains.ide.model.popups.RdPopupSubmenuModel
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.ui.util.getStringPresentation
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.toRichAttributedText
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import javax.swing.Icon

/**
 * Holds per-menu id maps, so one instance serves a single menu model built for this editor.
 */
class AltEnterMenu(
  private val session: ClientProjectSession,
  private val editor: Editor,
) {
  /**
   * Filled only for top-level items from CachedIntentions; submenu expansion and the preview fix
   * offset depend on it.
   */
  private val itemsById = mutableMapOf<Int, IntentionActionWithTextCaching>()
  /**
   * Filled for every converted item, nested option actions included; execute and preview look ids
   * up here.
   */
  private val actionsById = mutableMapOf<Int, IntentionAction>()

  /**
   * Items are converted and stored before the handlers are attached, and isPrepared is set last,
   * so the model is complete before it reports prepared.
   */
  fun createModel(lifetime: Lifetime, cachedIntentions: CachedIntentions): RdPopupMenuModel {
    val model = RdPopupMenuModel(listOf(), RdDefaultPopupWindowContext(), null, true, true)
    val items = convertItems(cachedIntentions, session)
    model.items.set(RdPopupMenuModelItems(items, 0, 0))

    // Both handlers run suspended while keeping the client id, and receive the request's lifetime
    // as the receiver passed on as this.
    model.executeItem.setSuspendPreserveClientId { itemId: Int -> executeItem(this, itemId) }
    model.previewItem.setSuspendPreserveClientId { itemId: Int -> previewItem(this, itemId) }

    // Option actions are converted lazily, only when the client expands an item, which creates a
    // new submenu model each time.
    model.expandSubmenu.viewNotNull(lifetime) { _, expand ->
      val intention = itemsById[expand.expandedItem]

      // Ids of nested items exist only in actionsById, so expanding them ends here and
      // expand.submenu is never set.
      if (intention == null) {
        LOG.debug(decryptString(-75234180 + 51449, 75234180 - 33035, 115912652581286L.toInt()) + expand.expandedItem)
        return@viewNotNull
      }

      LOG.debug(decryptString(-75234180 + 51439, 75234180 - 32029, 115912652581286L.toInt()) + expand.expandedItem)

      val submenuModel = RdPopupSubmenuModel(null, true, true)
      val submenuItems = convertItems(intention.optionActions, session)
      submenuModel.items.set(RdPopupMenuModelItems(submenuItems, 0, 0))
      // The submenu gets an execute handler but no preview or expand handler.
      submenuModel.executeItem.setSuspendPreserveClientId { itemId: Int -> executeItem(this, itemId) }
      submenuModel.isPrepared.set(true)

      expand.submenu.set(submenuModel)
    }

    model.isPrepared.set(true)
    return model
  }

  /**
   * Returns null whenever the id is unknown, the request or editor is gone, the action can't run
   * in dumb mode, or the editor has no PSI file.
   */
  private suspend fun previewItem(lifetime: Lifetime, id: Int): RdIntentionPreviewInfo? {
    val intention = actionsById[id] ?: return null

    HintManager.getInstance().hideAllHints()
    if (lifetime.isNotAlive) return null
    if (session.project.isDisposed) return null
    if (editor.isDisposed) return null
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(intention)) return null

    // Waiting for committed documents keeps the PSI in step with the editor text the preview is
    // computed from.
    return constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) {
      val psiFile = PsiUtilBase.getPsiFileInEditor(editor, session.project) ?: return@constrainedReadAction null
      // Items known only in actionsById have no fix offset, so -1 is passed in that case.
      val fixOffset = itemsById[id]?.fixOffset ?: -1
      val result = IntentionPreviewComputable(session.project, intention, psiFile, editor, fixOffset).call()
      val preview = toRd(result)
      // The message is built only when trace logging is on, since it renders the whole result.
      if (preview == null && LOG.isTraceEnabled) {
        LOG.trace(decryptString(935446590 + 32245, -935446590 - 25924, 89489003111138L.toInt()) + result::class.java.simpleName +
                  decryptString(935446590 + 32244, 935446590 + 41727, 89489003111138L.toInt()) + result)
      }
      preview
    }
  }

  /**
   * Returns true when there is nothing to run, because the id is unknown or the lifetime, project
   * or editor is gone, and false when dumb mode blocks the action or no PSI file is found.
   */
  private suspend fun executeItem(lifetime: Lifetime, id: Int): Boolean {
    val intention = actionsById[id] ?: return true

    HintManager.getInstance().hideAllHints()
    if (lifetime.isNotAlive) return true
    if (session.project.isDisposed) return true
    if (editor.isDisposed) return true
    if (!DumbService.getInstance(session.project).isUsableInCurrentContext(intention)) return false

    val psiFile = constrainedReadAction(ReadConstraint.withDocumentsCommitted(session.project)) { PsiUtilBase.getPsiFileInEditor(editor, session.project) } ?: return false

    // The intention runs inside a UI-interaction marker whose token is created from this
    // intention.
    return BackendFeelLuckyUiHelper.getInstance(session.appSession).executeWithUiInteractionMarker(
      IntentionActionFeelLuckyUiMarker.createToken(intention)
    ) {
      // Invocation runs in a non-cancelable section, so cancellation can't stop the action halfway
      // through an edit.
      Cancellation.withNonCancelableSection().use {
        ShowIntentionActionsHandler.chooseActionAndInvoke(psiFile, editor, intention, intention.text)
      }
    }
  }

  /**
   * Items keep the order of allActions after unsupported actions are filtered out.
   */
  private fun convertItems(cachedIntentions: CachedIntentions, session: ClientProjectSession): List<RdPopupMenuModelItem> {
    return cachedIntentions.allActions.filter { isSupported(it.action, session) }.map { convertItem(it, cachedIntentions.getIcon(it), cachedIntentions.getKind(it), session) }
  }

  /**
   * Checks run in a fixed order and the first match wins, so an action found in both errorFixes
   * and intentions is reported as ErrorFix.
   */
  private fun CachedIntentions.getKind(action: IntentionActionWithTextCaching): RdPopupMenuItemKind {
    if (errorFixes.contains(action))
      return RdPopupMenuItemKind.ErrorFix
    if (inspectionFixes.contains(action))
      return RdPopupMenuItemKind.InspectionFix
    if (intentions.contains(action))
      return RdPopupMenuItemKind.Intention
    if (gutters.contains(action))
      return RdPopupMenuItemKind.Gutter
    if (notifications.contains(action))
      return RdPopupMenuItemKind.Notification

    return RdPopupMenuItemKind.Other
  }

  private fun IntentionAction.getPriority() : RdPopupMenuItemPriority? {
    // Unwrapping lets a delegate wrapping a PriorityAction still report its priority; any other
    // action yields null.
    val unwrapped = IntentionActionDelegate.unwrap(this)
    if (unwrapped is PriorityAction) {
      return when (unwrapped.priority) {
        PriorityAction.Priority.TOP -> RdPopupMenuItemPriority.TOP
        PriorityAction.Priority.HIGH -> RdPopupMenuItemPriority.HIGH
        PriorityAction.Priority.NORMAL -> RdPopupMenuItemPriority.NORMAL
        PriorityAction.Priority.LOW -> RdPopupMenuItemPriority.LOW
        PriorityAction.Priority.BOTTOM -> RdPopupMenuItemPriority.BOTTOM
      }
    }
    return null
  }

  /**
   * Registers the item in both maps under one new id, so expansion, preview offset and execution
   * all reach it.
   */
  private fun convertItem(item: IntentionActionWithTextCaching, icon: Icon?, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    val id = idCounter.incrementAndGet()
    itemsById[id] = item
    val intention = item.action
    actionsById[id] = intention

    return doConvertItem(intention, id, icon, item.optionActions, kind, session)
  }

  private fun tryGetActionId(intention: IntentionAction): String? {
    if (intention is AnAction) {
      return ActionManager.getInstance().getId(intention)
    }
    return null
  }

  /**
   * Only the controller session sees every action.
   */
  private fun isSupported(action: IntentionAction, projectSession: ClientProjectSession): Boolean {
    if (projectSession.isController) return true

    // Sessions that are not the controller don't get the "run inspection" intention
    return action !is RunInspectionIntention
  }

  /**
   * Items converted this way have no kind and no children of their own.
   */
  private fun convertItems(intentions: List<IntentionAction>, session: ClientProjectSession): List<RdPopupMenuModelItem> =
    intentions.filter { isSupported(it, session) }.map { convertItem(it, listOf(), session) }

  /**
   * Only actionsById is filled here, so these ids can be executed or previewed but not expanded.
   */
  private fun convertItem(intention: IntentionAction, children: List<IntentionAction>, session: ClientProjectSession): RdPopupMenuModelItem {
    val icon = (intention as? Iconable)?.getIcon(0)
    val id = idCounter.incrementAndGet()
    actionsById[id] = intention

    return doConvertItem(intention, id, icon, children, RdPopupMenuItemKind.Other, session)
  }

  /**
   * Children are converted recursively into nested items, and the has-children flag is derived
   * from the same list.
   */
  private fun doConvertItem(intention: IntentionAction, itemId: Int, icon: Icon?, children: List<IntentionAction>, kind: RdPopupMenuItemKind, session: ClientProjectSession): RdPopupMenuModelItem {
    // Only CustomizableIntentionAction supplies display flags; other actions send null.
    val flags = if (intention is CustomizableIntentionAction) {
      RdCustomizableIntentionActionProperties(
        intention.isShowIcon,
        intention.isSelectable,
        intention.isShowSubmenu,
        intention.tooltipText,
      )
    } else null

    // Only the first string form of the action's shortcut set is shown; no shortcut set gives
    // null.
    return RdPopupMenuModelItem(
      itemId,
      icon?.toModel(),
      null,
      intention.text.toRichAttributedText(),
      IntentionActionWithTextCaching.getShortcutSet(intention)?.let { getStringPresentation(it)?.firstOrNull() }?.toRichAttributedText(),
      tryGetActionId(intention),
      null,
      null,
      false,
      true,
      children.isNotEmpty(),
      false,
      convertItems(children, session),
      kind,
      intention.getPriority(),
      flags
    )
  }
}

/**
 * Seven-entry mask, indexed by character position modulo 7, mixed with each segment key in
 * unpackStrings.
 */
private val STRING_MASK = intArrayOf(97, 39, 18, 109, 60, 3, 102)

/**
 * Indexed by the low byte of an entry's first character to get the shift subtracted from both
 * decode keys.
 */
private val SHIFT_TABLE = intArrayOf(
  49, 23, 128, 100, 24, 189, 20, 81, 146, 37,
  238, 98, 112, 51, 131, 198, 193, 71, 147, 194,
  88, 75, 11, 206, 54, 251, 111, 14, 95, 80,
  152, 125, 233, 55, 82, 235, 68, 168, 161, 57,
  39, 115, 5, 191, 113, 84, 16, 203, 69, 79,
  106, 149, 255, 107, 25, 239, 200, 7, 215, 180,
  137, 56, 169, 170, 160, 126, 157, 208, 74, 177,
  116, 211, 187, 148, 204, 139, 158, 225, 182, 15,
  153, 121, 1, 192, 2, 110, 240, 28, 123, 246,
  91, 50, 102, 219, 108, 70, 97, 224, 188, 130,
  101, 48, 32, 65, 136, 73, 236, 217, 22, 145,
  213, 34, 228, 216, 96, 44, 41, 154, 89, 190,
  151, 18, 163, 229, 196, 143, 120, 197, 241, 173,
  166, 218, 202, 141, 83, 155, 179, 212, 171, 185,
  127, 114, 12, 186, 133, 247, 222, 176, 4, 210,
  21, 53, 58, 47, 43, 237, 243, 45, 122, 52,
  42, 227, 13, 165, 226, 144, 35, 0, 167, 184,
  221, 77, 245, 231, 104, 6, 119, 86, 64, 150,
  209, 159, 67, 140, 90, 252, 118, 254, 142, 103,
  174, 61, 72, 109, 93, 124, 138, 94, 199, 249,
  87, 19, 234, 63, 242, 172, 9, 207, 248, 8,
  29, 162, 178, 223, 30, 230, 26, 10, 175, 27,
  156, 132, 117, 205, 66, 195, 181, 38, 36, 134,
  220, 232, 46, 129, 250, 135, 17, 78, 85, 60,
  164, 40, 214, 201, 59, 183, 62, 31, 33, 76,
  253, 244, 3, 92, 105, 99,
)

/**
 * Built once at file initialization; decryptString reads entries by slot.
 */
private val encodedStrings: Array<String?> = unpackStrings()
/**
 * Caches decoded text by the same slot, so each entry is decoded at most once.
 */
private val decodedStrings = arrayOfNulls<String>(20)

// Splits the two packed segments into length-prefixed entries and undoes their per-segment xor
private fun unpackStrings(): Array<String?> {
  // Entries from both segments land in one array, in order, at most 20 in all.
  val strings = arrayOfNulls<String>(20)
  var count = 0
  // Each triple gives the packed text, the length of its first entry, and its xor key.
  for ((packed, firstLength, key) in listOf(Triple("", 7, 89), Triple("", 31, 15))) {
    var length = firstLength
    var pos = 0
    while (true) {
      if (packed.isEmpty()) break
      // The mask index restarts at zero for each entry, because i counts positions within the
      // entry.
      val chars = packed.substring(pos, pos + length).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor STRING_MASK[i % 7])).toChar()
      }
      strings[count++] = String(chars).intern()
      pos += length
      // Each later entry's length is stored as one character just before its text, so it is read
      // and skipped.
      if (pos < packed.length) {
        length = packed[pos].code
        pos++
      }
      else break
    }
  }
  return strings
}

// Decodes an entry of the packed string table once and caches the result
private fun decryptString(index: Int, key: Int, seed: Int): String {
  // Only the low 16 bits form the slot, which must fall in 0..19 to match both 20-entry arrays.
  val slot = (index xor seed xor 0xffffa4c3.toInt()) and 0xffff
  decodedStrings[slot]?.let { return it }
  // An empty entry slot gives an empty string, and nothing is cached for it.
  val chars = encodedStrings[slot]?.toCharArray() ?: return ""
  val shift = SHIFT_TABLE[chars[0].code and 0xff]
  val mixed = key xor seed
  // Both keys are kept in 0..255: for example, a low byte of 5 with a shift of 20 gives -15, which
  // becomes 241.
  var evenKey = (mixed and 0xff) - shift
  if (evenKey < 0) evenKey += 256
  // Even positions use the low byte of key xor seed and odd positions use the next byte up.
  var oddKey = ((mixed and 0xffff) ushr 8) - shift
  if (oddKey < 0) oddKey += 256
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      // Each decoded character changes the next key for the same parity: a key of 0x10 rotated
      // right by 3 within a byte becomes 0x02, and after xor with decoded 'A' (0x41) it becomes
      // 0x43.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  // The interned result is stored in the cache before it is returned, so repeated log calls reuse
  // it.
  return String(chars).intern().also { decodedStrings[slot] = it }
}
