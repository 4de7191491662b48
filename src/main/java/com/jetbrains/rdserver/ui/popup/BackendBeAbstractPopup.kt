/*
 * Backend-side popup that records its configuration in a shared settings object and turns every
 * show request into a protocol model instead of a local Swing window. Setters and overrides write
 * into `settings`, and each `show*` entry point turns its placement argument into a position
 * context through `trySetContext`. All of them then call `show(owner)`, which builds the model
 * from the settings and content provider under a new nested lifetime, registers it with the
 * session's active popups and wires its removal to cancel and the final runnable. When a
 * reflection handler is supplied, most overrides defer to `AbstractPopup`. `dispose` sets a CLOSE
 * result, cancels, and then removes the model or ends the lifetime.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.ui.popup.PopupShowOptionsBuilder
import com.intellij.openapi.ui.popup.StackingPopupDispatcher
import com.intellij.openapi.wm.WindowManager
import com.intellij.ui.CaptionPanel
import com.intellij.ui.ComponentUtil
import com.intellij.ui.TitlePanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.AbstractPopup
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeControlSize
import com.jetbrains.ide.model.uiautomation.BeControlSizeCustom
import com.jetbrains.ide.model.uiautomation.DialogResult
import com.jetbrains.ide.model.uiautomation.UIElementId
import com.jetbrains.rd.ide.model.BeAbstractPopup
import com.jetbrains.rd.ide.model.BeComponentAnchor
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionActiveWindowContext
import com.jetbrains.rd.ide.model.BePopupPositionComponentContext
import com.jetbrains.rd.ide.model.BePopupPositionContext
import com.jetbrains.rd.ide.model.BePopupPositionDataContextContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionFocusContext
import com.jetbrains.rd.ide.model.BePopupPositionScreenPointContext
import com.jetbrains.rd.ide.model.BePopupRelativePoint
import com.jetbrains.rd.platform.rdProjectId
import com.jetbrains.rd.protocol.PermittedModalityProtocolEntities
import com.jetbrains.rd.ui.bedsl.dsl.text
import com.jetbrains.rd.ui.bedsl.dsl.util.BeControlSizes
import com.jetbrains.rd.ui.bindable.ConverterStorage
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.fire
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.lux.util.isUnderDirectTransfer
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.feelLuckUi.BackendFeelLuckyUiHelper
import com.jetbrains.rdserver.ui.feelLuckUi.BeControlsFeelLuckyUiMarker
import com.jetbrains.rdserver.ui.popup.settings.BeLuxPopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupContentProvider
import com.jetbrains.rdserver.ui.popup.settings.BePopupSettings
import java.awt.Component
import java.awt.Dimension
import java.awt.Point
import java.awt.Window
import java.awt.event.InputEvent
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

/**
 * `settings` gathers everything the setters write and is read when the model is built.
 * `popupContentProvider` supplies the initial content and the final runnable, and gets the first
 * chance to adjust the settings during construction.
 */
@Suppress("DialogTitleCapitalization")
internal open class BackendBeAbstractPopup(
  val settings: BePopupSettings,
  var popupContentProvider: BePopupContentProvider,
  private val reflectionHandler: BackendBePopupReflectionHandler? = null,
) : AbstractPopup() {
  /**
   * State shared by all instances: the id counter, the per-thread guard value and the two string
   * tables behind `decodeString`.
   */
  companion object {
    private val STRING_MASK = intArrayOf(111, 120, 101, 101, 70, 46, 45)

    private val STRING_KEYS = intArrayOf(
      181, 159, 92, 235, 171, 215, 129, 126, 220, 19, 182, 147, 205, 231, 112, 16,
      125, 2, 79, 46, 166, 230, 225, 5, 85, 8, 240, 56, 127, 28, 70, 48,
      73, 156, 133, 76, 95, 38, 119, 7, 238, 111, 115, 58, 66, 233, 174, 142,
      237, 103, 176, 173, 145, 10, 254, 21, 37, 255, 186, 59, 23, 223, 209, 44,
      221, 204, 243, 13, 0, 191, 226, 169, 249, 187, 60, 138, 83, 153, 136, 132,
      52, 93, 250, 118, 49, 15, 213, 29, 116, 241, 27, 89, 24, 152, 252, 57,
      100, 179, 146, 68, 96, 149, 87, 35, 160, 51, 26, 184, 130, 172, 211, 167,
      157, 43, 34, 227, 175, 244, 123, 90, 134, 168, 82, 158, 218, 199, 55, 3,
      246, 150, 104, 25, 120, 180, 12, 143, 110, 228, 22, 165, 140, 14, 137, 75,
      108, 106, 212, 207, 113, 183, 229, 40, 88, 98, 201, 99, 163, 30, 219, 194,
      222, 195, 31, 78, 17, 198, 253, 236, 128, 203, 196, 91, 192, 224, 71, 32,
      102, 81, 245, 135, 139, 69, 42, 170, 202, 124, 94, 151, 144, 185, 248, 154,
      80, 65, 190, 121, 4, 1, 232, 67, 109, 54, 72, 247, 20, 200, 131, 33,
      61, 114, 210, 101, 122, 188, 105, 189, 97, 242, 63, 239, 164, 77, 217, 39,
      155, 107, 177, 41, 206, 47, 6, 18, 234, 84, 117, 11, 214, 9, 50, 45,
      161, 178, 64, 162, 208, 53, 36, 141, 216, 62, 197, 74, 86, 148, 193, 251,
    )

    /**
     * Filled once when the companion is initialised. `decodedStrings` is a lazily filled cache
     * with one slot per entry of the 38-slot table.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(38)

    /**
     * Each popup takes the next value through `incrementAndGet`, so ids start at 1. The id is the
     * key in `activePopups` and the fallback data id when the window is looked up.
     */
    private val idCounter = AtomicInteger()

    /**
     * Holds a value per thread and is only read here through `getGuardState`, which returns null
     * on a thread where nothing was stored.
     */
    private val guardState = ThreadLocal<BackendBePopupReflectionHandler?>()

    fun getGuardState(): BackendBePopupReflectionHandler? = guardState.get()

    /**
     * Looks up the component registered under `popupId` in the session's converter storage. It
     * returns null when nothing is registered or the component is not a `Window`. `show` uses it
     * to dispose the stored popup window once the result becomes CLOSE.
     */
    fun getPopupWindow(popupId: Int, session: ClientAppSession): Window? {
      return ConverterStorage.getInstance(session).tryGetComponentByDataId(popupId) as? Window
    }

    /**
     * Two passes fill one array. The second pass starts at the count returned by the first, so its
     * chunks go into the slots after the first pass's chunks.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(38)
      val count = unpackInto(strings, 0, "", 8, 32)
      unpackInto(strings, count, "", 13, 120)
      return strings
    }

    // Splits a packed literal into chunks, each followed by the length of the next one, and unmasks every chunk
    private fun unpackInto(target: Array<String?>, start: Int, packed: String, firstLength: Int, key: Int): Int {
      // `position` starts at -1, so the increment at the top of the loop lands on 0 the first time
      // and later skips the length character. With `firstLength` 8, chars 0..7 form the first
      // chunk, char 8 holds the next length L, and the next chunk is chars 9..8+L.
      var count = start
      var position = -1
      var length = firstLength
      while (true) {
        if (packed.isEmpty()) return count
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with `key` combined with a mask entry that cycles every 7
          // characters, so characters 0 and 7 use the same mask entry.
          chars[j] = (chars[j].code xor (key xor STRING_MASK[j % 7])).toChar()
        }
        // Interning means equal chunks share one instance with other interned strings.
        target[count++] = String(chars).intern()
        position += length
        if (position >= packed.length) return count
        length = packed[position].code
      }
    }

    // Decodes the string in the slot selected by the arguments and caches the result
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The slot is chosen from `selector` XOR `salt` XOR a fixed constant, keeping the low 16
      // bits. Callers must pass arguments whose result falls within the 38 slots; a cached value
      // is returned before any work is done.
      val index = (selector xor salt xor 0xffffea25.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      // An empty slot yields an empty string, and that result is not cached.
      val chars = encodedStrings[index]?.toCharArray() ?: return ""
      // The low byte of the first encoded character picks a start offset from `STRING_KEYS`, which
      // is subtracted from both running keys.
      val start = STRING_KEYS[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Even positions take their key from the low byte of `seed` XOR `salt`, odd positions from
      // the second byte, each wrapped back into 0..255. For example, a low byte of 10 with a start
      // of 30 gives -20, which becomes 236.
      var evenKey = (mixed and 0xff) - start
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - start
      if (oddKey < 0) {
        oddKey += 256
      }
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each character its key is rotated right by 3 within 8 bits and XORed with the
          // decoded character. Each character therefore depends on every earlier character of the
          // same parity, so decoding must run strictly in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Caching the interned result makes later calls with the same slot return the identical
      // instance without decoding again.
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }
  }

  // With a reflection handler the platform implementation of the popup is used
  private val isOriginalWithReflection: Boolean
    get() = reflectionHandler != null

  private val popupId: Int = idCounter.incrementAndGet()

  /**
   * The provider adjusts the settings before any setter can run, so setter calls made after
   * construction override its choices.
   */
  init {
    popupContentProvider.modifySettings(settings)
  }

  /**
   * The listener is also kept in `settings.popupListeners` because `show` iterates that list to
   * fire `beforeShown`. `removeListener` removes it from both places.
   */
  override fun addListener(listener: JBPopupListener) {
    super.addListener(listener)
    settings.popupListeners.add(listener)
  }

  override fun setAdText(s: String, alignment: Int) {
    if (isOriginalWithReflection) return super.setAdText(s, alignment)
    settings.adText = s
  }

  /**
   * Outside reflection mode a non-empty title text gives a `TitlePanel` with the regular and
   * inactive title icons; a null or empty title gives a bare `CaptionPanel`.
   */
  override fun getTitle(): CaptionPanel {
    if (isOriginalWithReflection) return super.getTitle()
    val titleText = settings.title?.text
    val title = CaptionPanel()
    if (!titleText.isNullOrEmpty()) {
      val panel = TitlePanel(settings.titleIcon.regular, settings.titleIcon.inactive)
      panel.setText(titleText)
      return panel
    }
    return title
  }

  override fun setCaption(title: String) {
    if (isOriginalWithReflection) super.setCaption(title)
    // The caption always goes into the settings, so the model carries it even when the superclass
    // also received it.
    settings.setTitle(title)
  }

  override fun isModalContext(): Boolean {
    if (isOriginalWithReflection) return super.isModalContext()
    return settings.isModal
  }

  override fun setFinalRunnable(finalRunnable: Runnable?) {
    if (isOriginalWithReflection) return super.setFinalRunnable(finalRunnable)
    popupContentProvider.setFinalRunnable(finalRunnable)
  }

  override fun setRequestFocus(requestFocus: Boolean) {
    if (isOriginalWithReflection) super.setRequestFocus(requestFocus)
    settings.setRequestFocus(requestFocus)

  }

  override fun setMinimumSize(size: Dimension?) {
    if (isOriginalWithReflection) super.setMinimumSize(size)
    settings.minimumSize = size
  }

  override fun setSpeedSearchAlwaysShown() {
    if (isOriginalWithReflection) super.setSpeedSearchAlwaysShown()
    settings.isSpeedSearchAlwaysShown = true
  }

  override fun setSpeedSearchEmptyText(text: String?) {
    if (isOriginalWithReflection) super.setSpeedSearchEmptyText(text)
    settings.speedSearchEmptyText = text
  }

  private var isShown: Boolean = false
  private var isVisible: Boolean = false

  /**
   * Visible only while a model exists, `show` has completed and the model is bound. The removal
   * handler in `show` clears `popupModel`, so this turns false at that point.
   */
  override fun isVisible(): Boolean {
    if (isOriginalWithReflection) return super.isVisible()

    if (popupModel == null) return false
    if (!isVisible) return false
    return popupModel!!.isBound
  }

  override fun isPersistent(): Boolean {
    if (isOriginalWithReflection) return super.isPersistent()

    // Cancelling on an outside click makes the popup non-persistent; otherwise it is persistent
    // exactly when it is not cancelled by another window opening.
    if (settings.cancelOnClickOutside) {
      return false
    }
    return !settings.cancelOnOtherWindowOpen
  }

  override fun showInCenterOf(aComponent: Component) {
    if (isOriginalWithReflection) return super.showInCenterOf(aComponent)

    // A component with no remote id for this session cannot be referenced by the model, so the
    // plain superclass display is used instead.
    val remoteComponentId = ConverterStorage.getComponentId(aComponent, settings.session)
    if (remoteComponentId == null) {
      super.showInCenterOf(aComponent)
      return
    }

    // Places the popup's top-left corner at the centre of the remote component.
    val point = BePopupRelativePoint(
      UIElementId(remoteComponentId.toString()),
      BeComponentAnchor.CENTER,
      BeComponentAnchor.TOP_LEFT,
    )

    trySetContext(BePopupPositionComponentContext(point))
    show(aComponent)
  }

  override fun showUnderneathOf(aComponent: Component, useAlignment: Boolean) {
    if (isOriginalWithReflection) return super.showUnderneathOf(aComponent)

    val remoteComponentId = ConverterStorage.getComponentId(aComponent, settings.session)
    if (remoteComponentId == null) {
      super.showUnderneathOf(aComponent, useAlignment)
      return
    }

    // Places the popup's top-left corner at the component's bottom-left, so the popup sits
    // directly below it.
    val point = BePopupRelativePoint(
      UIElementId(remoteComponentId.toString()),
      BeComponentAnchor.BOTTOM_LEFT,
      BeComponentAnchor.TOP_LEFT,
    )

    trySetContext(BePopupPositionComponentContext(point))
    show(aComponent)
  }

  override fun show(point: RelativePoint) {
    if (isOriginalWithReflection) return super.show(point)

    // An explicitly set preferred size takes precedence over the current size when the placement
    // is computed.
    val dimension =
      if (content.isPreferredSizeSet) {
        content.preferredSize
      }
      else {
        content.size
      }

    val context = BeBackendContextProvider.getPointContext(
      settings.session,
      point,
      dimension,
    )

    // When no context can be derived from the point, any earlier context stays in place.
    if (context != null) {
      trySetContext(context)
    }

    show(point.component)
  }

  override fun showInBestPositionFor(dataContext: DataContext) {
    if (isOriginalWithReflection) return super.showInBestPositionFor(dataContext)

    val component = dataContext.getData(PlatformCoreDataKeys.CONTEXT_COMPONENT)
    if (component != null && component != content) {
      // Components under direct transfer are placed through `guessBestPopupLocation` and the
      // `RelativePoint` overload instead of through a data-context position.
      if (isUnderDirectTransfer(component)) {
        show(JBPopupFactory.getInstance().guessBestPopupLocation(dataContext))
        return
      }
    }

    trySetContext(BePopupPositionDataContextContext())
    show(component)
  }

  override fun showInBestPositionFor(editor: Editor) {
    if (isOriginalWithReflection) return super.showInBestPositionFor(editor)

    val id = BackendEditorHost.textControlIdForSession(editor, settings.session)
    // An editor without a text control id for this session cannot be targeted, so nothing is
    // shown.
    if (id == null) return
    val extra = editor.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
    if (extra == null) {
      trySetContext(BePopupPositionEditorContext(id))
      show(editor.getContentComponent())
    }
    else {
      // The stored anchor is a visual position. It is converted to a logical line and column,
      // keeping `leansForward`, because that is the form `BeEditorAnchor` takes.
      val logicalPosition = editor.visualToLogicalPosition(extra)
      val anchor = BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward)

      trySetContext(BePopupPositionEditorAnchorContext(anchor, id))
      show(editor.getContentComponent())
    }
  }

  override fun showInScreenCoordinates(owner: Component, point: Point) {
    if (isOriginalWithReflection) return super.showInScreenCoordinates(owner, point)

    trySetContext(BePopupPositionScreenPointContext(point.x, point.y))
    show(owner)
  }

  override fun showInFocusCenter() {
    if (isOriginalWithReflection) return super.showInFocusCenter()

    trySetContext(BePopupPositionFocusContext())
    show(WindowManager.getInstance().getFocusedComponent(project))
  }

  override fun showImpl(showOptions: PopupShowOptionsBuilder) {
    if (isOriginalWithReflection) super.showImpl(showOptions)

    val showOptions = showOptions.build()

    val remoteComponentId = ConverterStorage.getComponentId(showOptions.owner, settings.session)
    val ownerAnchor = showOptions.ownerAnchor
    // Without a remote owner id or an owner anchor, the popup falls back to the absolute screen
    // coordinates from the options.
    if (remoteComponentId == null || ownerAnchor == null) {
      trySetContext(BePopupPositionScreenPointContext(showOptions.screenX, showOptions.screenY))
      show(showOptions.owner)
      return
    }

    val point = BePopupRelativePoint(
      UIElementId(remoteComponentId.toString()),

      ownerAnchor.toBeComponentAnchor(),
      showOptions.popupAnchor.toBeComponentAnchor(),
    )

    trySetContext(BePopupPositionComponentContext(point))

    show(showOptions.owner)
  }

  /**
   * These fields are set by `show` and cleared or ended by `dispose` and by the removal handler
   * registered in `show`.
   */
  private var isDisposed: Boolean = false
  private var popupModel: BeAbstractPopup? = null
  private var popupLifetime: LifetimeDefinition? = null

  // The first position context set for the popup wins
  private fun trySetContext(popupContext: BePopupPositionContext) {
    if (settings.context != null) return
    settings.context = popupContext
  }

  /**
   * The size is stored for the model. For a Lux content provider with a live model it is also
   * pushed as a resize; for example, 400x300 becomes `BeControlSizeCustom(400, 300)`, and a null
   * size sends the default size.
   */
  override fun setSize(size: Dimension) {
    if (isOriginalWithReflection) super.setSize(size)
    settings.size = size

    if (popupContentProvider is BeLuxPopupContentProvider) {
      popupModel?.resize
        ?.fire(settings.size?.let { toBeControlSize(it) } ?: BeControlSizes.defaultSize)
    }
  }

  override fun getSize(): Dimension {
    // Falls back from the size in the settings, to the superclass size, to the preferred size of
    // the provider's initial content.
    return settings.size ?: super.getSize() ?: popupContentProvider.initialContent.preferredSize
  }

  override fun cancel(e: InputEvent?) {
    // The CANCEL result is written to the model before the superclass cancel runs. The popup
    // dispatcher is only notified when an application instance exists.
    popupModel?.result?.set(DialogResult.CANCEL)
    if (ApplicationManager.getApplication() != null) {
      StackingPopupDispatcher.getInstance().onPopupHidden(this)
    }

    super.cancel(e)
  }

  /**
   * The width and height flags are ignored; the model is always asked to resize to the default
   * size.
   */
  override fun pack(width: Boolean, height: Boolean) {
    if (isOriginalWithReflection) super.pack(width, height)

    popupModel?.resize
      ?.fire(BeControlSizes.defaultSize)
  }

  override fun dispose() {
    // Repeated calls return early, so the result, the cancel and the removal happen at most once.
    if (isDisposed) return

    // CLOSE is written first, which lets the advisor registered in `show` dispose the stored
    // window. `cancel(null)` then writes CANCEL to the same model.
    popupModel?.result
      ?.set(DialogResult.CLOSE)
    cancel(null)
    isDisposed = true

    UIUtil.markAsShowing(content, false)
    isShown = false
    isVisible = false

    // For remote sessions, removing the entry fires the removal handler registered in `show`,
    // which terminates the lifetime. Otherwise the lifetime is terminated here directly.
    if (settings.session.isRemote) {
      BackendPopupModelHost.getInstance(settings.session).uiModel.activePopups.remove(popupId)
    }
    else popupLifetime?.terminate()

    super.dispose()
  }

  override fun isDisposed(): Boolean {
    if (isOriginalWithReflection) return super.isDisposed()
    return isDisposed
  }

  override fun getBestPositionFor(dataContext: DataContext): Point {
    if (isOriginalWithReflection) return super.getBestPositionFor(dataContext)
    // Placement is decided by the position context, so outside reflection mode only the origin
    // point is returned.
    return Point()
  }

  override fun getContent(): JComponent {
    // Outside reflection mode the provider's initial content stands in for the popup's own
    // content.
    if (!isOriginalWithReflection) return popupContentProvider.initialContent

    return super.getContent()
  }

  override fun removeListener(listener: JBPopupListener) {
    super.removeListener(listener)
    settings.popupListeners.remove(listener)
  }

  override fun isFocused(): Boolean {
    // No local window exists outside reflection mode, so it reports no focus, skips screen fitting
    // and is never native.
    if (!isOriginalWithReflection) return false
    return super.isFocused()
  }

  override fun moveToFitScreen() {
    if (!isOriginalWithReflection) return
    super.moveToFitScreen()
  }

  override fun isNativePopup(): Boolean {
    if (!isOriginalWithReflection) return false
    return super.isNativePopup()
  }

  /**
   * Empty hook that subclasses may override.
   */
  open fun setShowHints(show: Boolean) {
  }

  override fun showCenteredInCurrentWindow(project: Project) {
    if (isOriginalWithReflection) super.showCenteredInCurrentWindow(project)
    // The active-window context is keyed by the project's remote id rather than by a component.
    trySetContext(BePopupPositionActiveWindowContext(project.rdProjectId))

    show(getCurrentWindow(project) as Component?)
  }

  override fun canShow(): Boolean {
    // Outside reflection mode the popup can always be shown.
    if (!isOriginalWithReflection) return true
    return super.canShow()
  }

  /**
   * Overridable entry that every `show*` method reaches; it forwards to the nullable overload that
   * does the work.
   */
  open fun show(owner: Component) {
    show(owner as Component?)
  }

  internal fun show(owner: Component?) {
    // Each registered listener is told before the model or the lifetime exists.
    for (listener in settings.popupListeners) {
      listener?.beforeShown(LightweightWindowEvent(this))
    }

    // The lifetime is nested under `Lifetime.Eternal`, so it ends only through an explicit
    // terminate. It is stored so `dispose` can reach it.
    val popupLifetime = Lifetime.Eternal.createNested().also { this.popupLifetime = it }
    settings.owner = owner

    // The model is built from the current settings, so the position context and every setter must
    // run before this point.
    popupModel = settings.getBeModel(popupLifetime, this, popupContentProvider)

    // Marks the content with a boolean client property whose key comes from the string table.
    content.putClientProperty(decodeString(241562010 - 16322, 241562010 - 17207, 22307818593262L.toInt()), true)

    // The modality is captured once and reused for protocol pumping and for the removal handler.
    val currentModalityState = ModalityState.current()
    val session = settings.session

    if (!session.isLocal) {
      val uiModel = BackendPopupModelHost.getInstance(session).uiModel
      // For focusable popups on a controller session, a `BackendPopupWindow` wrapping the owner's
      // window is stored under the model. This lets a CLOSE result dispose it, found by the
      // model's data id or else by `popupId`.
      if (settings.focusable && session.isController) {
        ConverterStorage.getInstance(session).storeComponent(
          BackendPopupWindow(ComponentUtil.getWindow(owner)),
          popupModel!!,
          popupLifetime
        )

        popupModel!!.result.advise(popupLifetime) { result ->
          if (result == DialogResult.CLOSE) {
            getPopupWindow(
              popupId = (popupModel!!.dataId.valueOrNull ?: popupId),
              session = session,
            )?.dispose()
          }
        }
      }

      logger<BackendBeAbstractPopup>()
        .trace(decodeString(241562010 - 16317, -241562010 - -11300, 22307818593262L.toInt()) + popupId +
               decodeString(241562010 - 16318, -241562010 - -18284, 22307818593262L.toInt()) + session.clientId)

      PermittedModalityProtocolEntities.getInstance().setModalityForPumping(popupLifetime, popupModel!!, currentModalityState)

      // Registers the model under `popupId`; removing this entry runs the handler below.
      uiModel.activePopups[popupId] = popupModel!!

      uiModel.activePopups.adviseRemoveItem(popupLifetime, popupId, currentModalityState) {
        logger<BackendBeAbstractPopup>()
          .trace(decodeString(2068939950 - 3374, 2068939950 - 2909, 64985081224582L.toInt()) + popupId +
                 decodeString(2068939950 - 3367, 2068939950 - 21476, 64985081224582L.toInt()) + session.clientId)

        // `popupModel` is cleared before `cancel()` runs, so that cancel writes no CANCEL result
        // to the removed model and `isVisible` turns false.
        setOk(settings.ok)
        this.popupModel = null

        BackendFeelLuckyUiHelper.getInstance(session)
          .tryExecuteWithUiInteractionMarker(BeControlsFeelLuckyUiMarker()) {
            logger<BackendBeAbstractPopup>()
              .trace(decodeString(1785042330 + 20149, 1785042330 + 24413, 133833690844751L.toInt()) + session.clientId)

            // The lifetime is terminated before cancelling and running the provider's final
            // runnable, all inside the UI interaction marker.
            popupLifetime.terminate()

            cancel()
            popupContentProvider.finalRunnable?.run()
          }
      }
    }

    // `beforeShow` runs only when the session is a controller.
    if (settings.session.isController) {
      beforeShow()
    }

    if (isOriginalWithReflection) {
      reflectionHandler?.reflectedPopupWasShown(this, popupModel!!)
    }

    // The model is first marked loaded and then asked to resize to the default size.
    popupModel!!.loaded.fire()
    popupModel!!.resize.fire(BeControlSizes.defaultSize)

    // The content is treated as showing and gets the owner as its foster parent, even though it is
    // not placed in a local window here.
    UIUtil.markAsShowing(content, true)
    UIUtil.setFosterParent(content, owner)

    // When the component's window ancestor is a `JWindow`, its root pane gets a client property
    // that points back to this popup.
    val rootPane = ((SwingUtilities.getWindowAncestor(component)) as? JWindow)?.rootPane
    rootPane?.putClientProperty(decodeString(241562010 - 16327, 241562010 + 468, 22307818593262L.toInt()), this)

    // The flags are set last, so `isVisible` reports true only after the model is fully set up.
    isShown = true
    isVisible = true
  }

  /**
   * Copies the width and height unchanged into a custom control size.
   */
  private fun toBeControlSize(size: Dimension): BeControlSize {
    return BeControlSizeCustom(size.width, size.height)
  }
}
