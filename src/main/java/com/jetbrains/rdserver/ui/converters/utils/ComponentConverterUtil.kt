/*
 * Converts the state of Swing components into the backend UI model's BeControl objects:
 * visibility, enabled and focus state, tooltips, margins taken from insets and borders, size
 * constraints, and label or rich text with a shortcut index. A BeConversionContext decides whether
 * a component's border or explicit sizes are carried over. The object also dispatches synthetic
 * left clicks through the IDE event queue and tests whether a component sits in a modal or
 * modal-like window. A few literals are read through decodeString, which fills and caches entries
 * of a packed string table kept in the object's private fields.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder.Companion.margin
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Point
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.border.Border
import javax.swing.plaf.UIResource
import org.jetbrains.annotations.Nls

object ComponentConverterUtil {

  /**
   * Callers choose which ControlVisibility a hidden Swing component becomes through
   * invisibleState, which defaults to Hidden.
   */
  fun BeControl.initDefaultProperties(component: JComponent,
                                      invisibleState: ControlVisibility = ControlVisibility.Hidden) {
    this.visible.set(component.getControlVisibility(invisibleState = invisibleState))
    this.enabled.set(component.isEnabled)
    this.focusable.set(component.isFocusable)
    this.tooltip.set(component.toolTipText)
  }

  /**
   * Only the component's own isVisible flag is read, not whether its parents are showing, so a
   * visible child of a hidden panel still maps to Visible.
   */
  fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility {
    if (!this.isVisible) {
      return invisibleState
    }
    return ControlVisibility.Visible
  }

  /**
   * True only when all four sides are exactly zero, so negative insets count as non-empty.
   */
  fun Insets.isEmpty() = left == 0 && top == 0 && right == 0 && bottom == 0

  /**
   * JBInsets hold scaled pixel values, so each side goes through BeUtil.descale; plain Insets are
   * passed on as they are.
   */
  fun BeControl.withMargin(insets: Insets): BeControl {
    if (insets.isEmpty()) {
      return this
    }

    val margin: BeMargin = when (insets) {
      is JBInsets -> margin(BeUtil.descale(insets.left), BeUtil.descale(insets.top),
                            BeUtil.descale(insets.right), BeUtil.descale(insets.bottom))
      else -> margin(insets.left, insets.top, insets.right, insets.bottom)
    }

    // The argument is a BeMargin, so this resolves to the DSL withMargin overload rather than back
    // to this function.
    return withMargin(margin)
  }

  /**
   * Unlike withMargin(Insets), no descaling happens here, even for JBInsets; titled borders use it
   * for their outside insets.
   */
  fun Insets.toBeMargin() = margin(this.left, this.top, this.right, this.bottom)

  fun String.toBeLabel(): BeLabel = BeLabel(false).apply {
    this.text.set(this@toBeLabel)
  }

  /**
   * Toolbars and editor components always keep no border margin, trees only in a SCROLL_PANE
   * context, and hidden components only in a TREE_GRID context.
   */
  private fun doNotConvertBorder(component: Component, conversionContext: BeConversionContext) = when {
    component is ActionToolbar -> true
    component is EditorComponentImpl -> true
    component is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
    !component.isVisible && conversionContext == BeConversionContext.TREE_GRID -> true
    else -> false
  }

  /**
   * A null border or a skipped component returns the control unchanged. A titled border becomes a
   * BeTitledBorder made from its title, the left inside inset and the outside insets. Any other
   * border, including named borders other than the status bar widget ones, becomes a margin from
   * its insets for this component, descaled when they are JBInsets.
   */
  fun BeControl.withBorder(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (doNotConvertBorder(component, conversionContext)) {
      return this
    }

    val border: Border = component.border ?: return this
    when (border) {
      is IdeaTitledBorder -> return this.withBorder(BeTitledBorder(border.title,
                                                                   border.insideInsets.left,
                                                                   border.outsideInsets.toBeMargin()))
      is NamedBorder -> {
        // The two status bar widget border names fall through to the final return, so such
        // controls get no margin at all.
        when (border.name) {
          JBUI.CurrentTheme.StatusBar.Widget.borderName(),
          JBUI.CurrentTheme.StatusBar.Widget.iconBorderName() -> { /* Return unchanged */
          }
          else -> return this.withMargin(border.getBorderInsets(component))
        }
      }
      else -> return this.withMargin(border.getBorderInsets(component))
    }

    return this
  }

  /**
   * Only POPUP and TREE_GRID contexts carry size constraints; every other context skips them.
   */
  private fun shouldConvertSizeConstraints(conversionContext: BeConversionContext) = when (conversionContext) {
    BeConversionContext.POPUP,
    BeConversionContext.TREE_GRID -> true
    else -> false
  }

  /**
   * Each of the preferred, maximum and minimum sizes is applied only when it was set explicitly
   * and both width and height are positive; a preferred size of 200x0, for example, is skipped.
   * Each call wraps the result of the one before.
   */
  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {
    if (!shouldConvertSizeConstraints(conversionContext)) {
      return this
    }

    var control: BeControl = this
    if (component.isPreferredSizeSet && component.preferredSize.isNotEmpty()) {
      control = control.withPreferredSize(component.preferredSize.width, component.preferredSize.height)
    }
    if (component.isMaximumSizeSet && component.maximumSize.isNotEmpty()) {
      control = control.withMaxSize(component.maximumSize.width, component.maximumSize.height)
    }
    if (component.isMinimumSizeSet && component.minimumSize.isNotEmpty()) {
      control = control.withMinSize(component.minimumSize.width, component.minimumSize.height)
    }
    return control
  }

  /**
   * Mnemonic processing runs first for every subtype. BeRichText gets rich text with only an
   * explicitly set foreground, BeLabel gets the plain string, and other BeAbstractText subtypes
   * get no text, though shortcutIndex may already have been updated.
   */
  internal fun BeAbstractText.setTextFrom(@Nls text: String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
    val processedText = processMnemonic(text, mnemonicIndex)
    when (this) {
      is BeRichText -> this.text.set(processedText.toRichText(currentForeground.getCustomForeground()))
      is BeLabel -> this.text.set(processedText)
    }
  }

  /**
   * Null text becomes an empty string. Text with the checked prefix returns before shortcutIndex
   * is set.
   */
  private fun BeAbstractText.processMnemonic(@Nls text: String?, mnemonicIndex: Int): String {
    val value = text ?: ""
    // Text with this prefix is passed through untouched
    if (value.startsWith(decodeString(-436856310 - -9, -436856310 - -18552, 105032988374741L.toInt()), ignoreCase = true)) {
      return value
    }

    // A negative mnemonicIndex means the index is read from the mnemonic marker in the text and
    // the marker is stripped. A non-negative index is used as given and the text is kept verbatim.
    val displayIndex = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(value) else mnemonicIndex
    val result = if (mnemonicIndex < 0) UIUtil.removeMnemonic(value) else value
    this.shortcutIndex.set(displayIndex)
    return result
  }

  /**
   * Colors installed by the look and feel implement UIResource; mapping them to null leaves the
   * default foreground in place, so only colors set on the component are forwarded.
   */
  internal fun Color?.getCustomForeground(): Color? = when(this) {
    is UIResource -> null
    else -> this
  }

  /**
   * The non-empty controlId wins; otherwise dataId's string form is used, or an empty string when
   * dataId is unset.
   */
  internal fun BeControl.getControlOrDataId(): String {
    val key = this.controlId.value
    if (key.isEmpty()) {
      return this.dataId.valueOrNull?.toString() ?: ""
    }
    return key
  }

  internal fun JComponent.sendSyntheticClick(clickCount: Int, bounds: Rectangle?) {
    // The click lands at the center of bounds, or at (0, 0) when bounds is null.
    val point: Point = bounds?.getCenter() ?: Point()

    // The event is a single left button press with the popup trigger flag false, repeated
    // clickCount times in its click count.
    val syntheticClickEvent = ClickListener.SyntheticClickEvent(this, System.currentTimeMillis(),
                                                                InputEvent.BUTTON1_DOWN_MASK, point.x, point.y,
                                                                clickCount, false, MouseEvent.BUTTON1)

    // Dispatching through IdeEventQueue sends the event through the IDE's own event processing
    // rather than calling the component's listeners directly.
    IdeEventQueue.getInstance().dispatchEvent(syntheticClickEvent)
  }

  /**
   * A null component, or one not yet inside any window, is never treated as modal.
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    if (component == null) return false

    val windowAncestor = SwingUtilities.getWindowAncestor(component) ?: return false
    if (isWindowOrItsAncestorModal(windowAncestor)) return true

    // Windows of the settings host, or whose root pane carries the second client property, also count as modal-like.
    return ((windowAncestor as? RootPaneContainer)?.rootPane
              ?.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true)
           || ((windowAncestor as? RootPaneContainer)?.rootPane
              ?.getClientProperty(decodeString(496624230 - 5603, 496624230 + 4149, 13375024783431L.toInt())) != null)
  }

  /**
   * The owner chain is walked recursively, so a non-modal window owned by a modal dialog still
   * counts as modal; recursion ends at a window with no owner.
   */
  internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
    if (window is Dialog && window.isModal) return true
    return window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false
  }

  /**
   * Both dimensions must be strictly positive.
   */
  private fun Dimension.isNotEmpty() = width > 0 && height > 0

  /**
   * Combined with a blob's seed and XORed into each character, cycling every seven positions
   * within a segment.
   */
  private val unpackKeys = intArrayOf(80, 82, 51, 47, 25, 115, 33)

  /**
   * Indexed by the low byte of a packed entry's first character; the value found is subtracted
   * from both key bytes in decodeString.
   */
  private val stringKeyTable = intArrayOf(
    217, 99, 219, 103, 239, 18, 106, 186, 38, 50,
    57, 54, 80, 240, 85, 148, 183, 154, 201, 79,
    140, 233, 39, 171, 196, 150, 226, 1, 199, 66,
    93, 166, 163, 47, 68, 25, 142, 126, 88, 40,
    110, 193, 172, 195, 181, 104, 122, 198, 220, 127,
    144, 101, 180, 63, 214, 245, 248, 168, 124, 215,
    205, 194, 203, 167, 83, 44, 141, 207, 114, 146,
    22, 5, 152, 61, 75, 72, 155, 23, 135, 37,
    251, 84, 107, 209, 41, 118, 9, 100, 202, 138,
    136, 116, 15, 177, 173, 3, 164, 28, 13, 216,
    200, 208, 158, 191, 225, 46, 17, 161, 204, 121,
    86, 178, 21, 189, 206, 109, 19, 137, 143, 123,
    98, 10, 70, 113, 48, 175, 243, 160, 132, 91,
    228, 73, 159, 119, 26, 170, 51, 35, 45, 78,
    94, 92, 169, 157, 29, 235, 33, 74, 234, 20,
    223, 139, 232, 238, 242, 30, 153, 162, 165, 179,
    14, 4, 211, 115, 69, 120, 185, 218, 231, 236,
    111, 2, 65, 237, 229, 81, 151, 249, 192, 145,
    246, 43, 182, 64, 134, 36, 24, 76, 108, 55,
    62, 244, 95, 42, 131, 117, 60, 212, 188, 156,
    112, 129, 12, 255, 11, 27, 227, 34, 128, 49,
    230, 52, 16, 0, 222, 67, 58, 32, 125, 89,
    252, 96, 250, 213, 184, 247, 102, 77, 190, 53,
    8, 71, 241, 197, 254, 105, 7, 149, 253, 130,
    221, 174, 97, 133, 6, 82, 176, 210, 187, 224,
    147, 59, 87, 31, 90, 56)

  // Encrypted string table; each blob holds length-prefixed segments
  private val packedStrings: Array<String?> = unpackStrings()

  /**
   * Shares slots with packedStrings, so a slot computed in decodeString must fall within 0..19 of
   * both arrays.
   */
  private val decodedStrings = arrayOfNulls<String>(20)

  /**
   * The second blob is written starting at the index after the first blob's entries, so the two
   * fill one shared table.
   */
  private fun unpackStrings(): Array<String?> {
    val strings = arrayOfNulls<String>(20)
    val count = unpackBlob("", 6, 51, strings, 0)
    unpackBlob("", 33, 107, strings, count)
    return strings
  }

  /**
   * The first segment's length is passed in, and each later length is the character right after
   * the previous segment. The key position restarts at zero for each segment, and the next free
   * index is returned.
   */
  private fun unpackBlob(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var length = firstLength
    var offset = 0
    while (true) {
      if (blob.isEmpty()) return count
      val chars = blob.substring(offset, offset + length).toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (seed xor unpackKeys[i % 7])).toChar()
      }
      target[count++] = String(chars).intern()
      offset += length
      if (offset >= blob.length) return count
      length = blob[offset].code
      offset++
    }
  }

  // Lazily decrypts an entry of the packed string table
  private fun decodeString(index: Int, key: Int, salt: Int): String {
    // A cached entry is returned at once, so each slot is decoded only once. A missing packed
    // entry yields an empty string that is never cached.
    val slot = (index xor salt xor 0x2cd6) and 0xffff
    decodedStrings[slot]?.let { return it }

    val chars = packedStrings[slot]?.toCharArray() ?: return ""
    // Even positions start from the low byte of key xor salt and odd positions from the next byte,
    // each reduced by the table offset and wrapped into 0..255. With a low byte of 10 and an
    // offset of 30, evenKey becomes -20 + 256 = 236.
    val offset = stringKeyTable[chars[0].code and 0xff]
    val mixed = key xor salt
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) {
      oddKey += 256
    }
    // After each character, the key for that parity is rotated right by three bits within a byte
    // and then XORed with the decoded character, so every output depends on the earlier ones of
    // the same parity.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      }
      else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    // Interned and cached, so later calls for the same slot return this instance without decoding
    // again.
    val decoded = String(chars).intern()
    decodedStrings[slot] = decoded
    return decoded
  }
}
