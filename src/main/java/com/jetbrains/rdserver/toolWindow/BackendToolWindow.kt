/*
 * Adapts a backend client session's tool window to the IDE tool window interface. Anchor,
 * visibility and stripe title are read from a protocol model, and content lives in a local content
 * manager shown inside a header decorator. `init` runs the factory's availability check, its
 * `init` and a coroutine running its `manage`. Content is created on first demand. Show, hide,
 * activate and remove go to the backend tool window manager under the session's client id. The
 * host's enabled and suppressed flags gate most behaviour, and many setters deliberately do
 * nothing.
 */
package com.jetbrains.rdserver.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.impl.ContentManagerWatcher
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowContentUiType
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ToolWindowType
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.impl.InternalDecorator
import com.intellij.ui.content.ContentManager
import com.intellij.ui.content.ContentManagerListener
import com.intellij.util.cancelOnDispose
import com.intellij.util.ui.ComponentWithEmptyText
import com.intellij.util.ui.StatusText
import com.jetbrains.ide.model.uiautomation.BeToolWindow
import com.jetbrains.ide.model.uiautomation.BeToolWindowState
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.ide.toolWindows.toIdeaAnchor
import com.jetbrains.rd.ui.icons.toModel
import com.jetbrains.rd.util.reactive.valueOrDefault
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.launch
import java.awt.Rectangle
import java.awt.event.InputEvent
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JComponent

internal class BackendToolWindow(
  private val _id : String,
  val session: ClientProjectSession,
  private val _model: BeToolWindow,
  private val toolWindowFactory: ToolWindowFactory?,
  private val lifetime: Lifetime
) : ToolWindowEx {
  /**
   * Owns the content manager and ends the `manage` coroutine when disposed; `isDisposed` reports
   * on it.
   */
  private val _disposable = Disposer.newDisposable()
  private val _contentManager = BackendContentManager(this)
  private val _decorator  = BackendToolwindowHeaderDecorator(this)
  /**
   * Starts true and changes only through `setAvailable` while the host is enabled.
   */
  private var _available = true
  private var _icon : Icon? = null
  private var _iconModel : IconModel? = null
  private var _initialized = false
  private var _contentCreated = false
  private var additionalGearActions: ActionGroup? = null

  /**
   * Only stored here; `setTitleActions` replaces the whole list.
   */
  internal var titleActions: List<AnAction>? = null

  internal val westActionGroup: DefaultActionGroup = DefaultActionGroup()

  private fun getToolWindowManager() : BackendServerToolWindowManager = ToolWindowManager.getInstance(project) as BackendServerToolWindowManager

  /**
   * Runs after the property initializers above, so `component` (the content manager's component)
   * already exists when the decorator wraps it.
   */
  init {
    Disposer.register(_disposable, _contentManager)
    _decorator.add(component)
  }

  /**
   * When the host is disabled this returns without doing anything. When enabled, only the first
   * call proceeds, and the flag is set even if there is no factory.
   */
  internal fun init() {
    if(BackendToolWindowHost.isEnabled()) {
      if(_initialized) return
      _initialized = true
    }

    val factory = toolWindowFactory
    if(!BackendToolWindowHost.isEnabled() || factory == null)  return

    // Factory calls run under the session's client id, so they act on behalf of that client.
    ClientId.withClientId(session.clientId) {
      setAvailable(factory.shouldBeAvailable(project))

      factory.init(this)

      // Suppression is checked when the coroutine starts, not at launch. The job is cancelled once
      // the disposable is disposed.
      lifetime.coroutineScope.launch(session.clientId.asContextElement()) {
        if (!BackendToolWindowHost.isSuppressed()) {
          factory.manage(this@BackendToolWindow, getToolWindowManager())
        }
      }.cancelOnDispose(disposable)
    }
  }

  /**
   * Suppression is checked before the flag is set, so a suppressed call leaves creation possible
   * later. A missing factory still marks content as created, so later calls skip it.
   */
  internal fun createContentIfNeeded() {
    if(BackendToolWindowHost.isSuppressed()) return

    if(_contentCreated) return
    _contentCreated = true

    val factory = toolWindowFactory ?: return

    ClientId.withClientId(session.clientId) {
      factory.createToolWindowContent(project, this)
    }
  }

  override fun getId(): String = _id
  override fun getDisposable(): Disposable = _disposable
  override fun getProject(): Project = session.project
  override fun isDisposed(): Boolean = Disposer.isDisposed(_disposable)
  override fun getComponent(): JComponent = _contentManager.component
  /**
   * Reading the content manager through this getter creates the factory's content first.
   */
  override fun getContentManager(): ContentManager {
    createContentIfNeeded()
    return _contentManager
  }
  /**
   * Returns null only while the host is enabled and content has not been created. Otherwise it
   * returns the manager even if it is empty.
   */
  override fun getContentManagerIfCreated(): ContentManager? {
    if(BackendToolWindowHost.isEnabled() && !_contentCreated) return null
    return _contentManager
  }
  override fun getDecorator(): InternalDecorator = _decorator
  override fun getDecoration(): ToolWindowEx.ToolWindowDecoration {
    return ToolWindowEx.ToolWindowDecoration(_icon, additionalGearActions)
  }
  /**
   * Goes through `contentManager`, so asking for the empty text also triggers content creation.
   */
  override fun getEmptyText(): StatusText? {
    return (contentManager.component as ComponentWithEmptyText).emptyText
  }
  override fun getAnchor(): ToolWindowAnchor = toIdeaAnchor(_model.position)
  override fun setAnchor(anchor: ToolWindowAnchor, runnable: Runnable?) {
  }
  override fun canCloseContents(): Boolean = _model.canCloseContents
  override fun isSplitMode(): Boolean = _model.sideTool
  override fun setSplitMode(split: Boolean, runnable: Runnable?) {
  }
  override fun getReady(requestor: Any): ActionCallback = ActionCallback.DONE
  /**
   * A state with no value counts as hidden.
   */
  override fun isVisible(): Boolean = _model.state.valueOrDefault(BeToolWindowState.Hidden) != BeToolWindowState.Hidden
  override fun isActive(): Boolean {
    // While suppressed, the manager is not asked, and a visible window counts as active.
    if(BackendToolWindowHost.isSuppressed()) return isVisible()
    if(!isVisible()) return false
    return ClientId.withClientId(session.clientId) {
      getToolWindowManager().isActiveToolWindow(id)
    }
  }
  /**
   * The callback is queued on the application's event queue rather than run inline. A null
   * callback is ignored.
   */
  private fun callLater(runnable: Runnable?) {
    if (runnable != null)
      ApplicationManager.getApplication().invokeLater(runnable)
  }
  /**
   * `forced` is not used; the runnable is handed to the manager's `activateToolWindow`.
   */
  override fun activate(runnable: Runnable?, autoFocusContents: Boolean, forced: Boolean) {
    ClientId.withClientId(session.clientId) {
      getToolWindowManager().activateToolWindow(id, runnable, autoFocusContents)
    }
  }
  override fun show(runnable: Runnable?) {
    ClientId.withClientId(session.clientId) {
      getToolWindowManager().showToolWindow(id)
    }
    callLater(runnable)
  }
  override fun hide(runnable: Runnable?) {
    ClientId.withClientId(session.clientId) {
      getToolWindowManager().hideToolWindow(id, false)
    }
    callLater(runnable)
  }
  override fun remove() {
    ClientId.withClientId(session.clientId) {
      getToolWindowManager().unregisterToolWindow(id)
    }
  }
  override fun isAutoHide(): Boolean = false
  override fun setAutoHide(value: Boolean) {
  }
  override fun getType(): ToolWindowType = ToolWindowType.DOCKED
  override fun setType(type: ToolWindowType, runnable: Runnable?) {
  }
  override fun getInternalType(): ToolWindowType = ToolWindowType.DOCKED
  override fun getIcon(): Icon? = _icon
  /**
   * Under suppression the cached model is cleared but the icon is kept. An equal icon keeps the
   * cache. A new icon invalidates it so `iconModel` converts it again.
   */
  override fun setIcon(icon: Icon) {
    if (BackendToolWindowHost.isSuppressed()) {
      _iconModel = null
      return
    }
    if (icon == _icon) {
      return
    }
    _icon = icon
    _iconModel = null
  }

  // Converts the icon to its protocol model on first request and caches it
  val iconModel : IconModel? get() {
    // With the host disabled, no conversion happens and whatever model is cached is returned,
    // possibly null.
    if (!BackendToolWindowHost.isEnabled()) return this._iconModel
    if (this._iconModel == null && this._icon != null) {
      this._iconModel = this._icon?.toModel()
    }
    return this._iconModel
  }
  /**
   * Reads the selected content's display name, which forces content creation. Returns null under
   * suppression or when nothing is selected.
   */
  override fun getTitle(): String? = if (BackendToolWindowHost.isSuppressed()) null else contentManager.selectedContent?.displayName
  override fun setTitle(title: String?) {
  }

  override fun getStripeTitle(): String = _model.title.text.value
  /**
   * The supplier reads the model's title each time it is called, so it follows later title
   * changes.
   */
  override fun getStripeTitleProvider(): Supplier<String> = Supplier { stripeTitle }
  override fun setStripeTitle(title: String) {
  }
  override fun setStripeTitleProvider(title: Supplier<String>) {
  }
  override fun isAvailable(): Boolean = _available
  override fun setAvailable(value: Boolean) = setAvailable(value, null)
  override fun setAvailable(value: Boolean, runnable: Runnable?) {
    // Only a real change while the host is enabled counts. For example, going from true to false
    // hides the window through the manager, while false to false does nothing. The runnable is
    // queued in every case.
    if(BackendToolWindowHost.isEnabled() && _available != value) {
      _available = value
      if(!_available) {
        getToolWindowManager().hideToolWindow(id, false)
      }
    }
    callLater(runnable)
  }
  override fun setContentUiType(type: ToolWindowContentUiType, runnable: Runnable?) {
  }
  override fun setDefaultContentUiType(type: ToolWindowContentUiType) {
  }
  override fun getContentUiType(): ToolWindowContentUiType = ToolWindowContentUiType.TABBED
  override fun installWatcher(contentManager: ContentManager) {
    ContentManagerWatcher.watchContentManager(this, contentManager)
  }
  override fun addContentManagerListener(listener: ContentManagerListener) {
    _contentManager.addContentManagerListener(listener)
  }
  override fun setDefaultState(anchor: ToolWindowAnchor?, type: ToolWindowType?, floatingBounds: Rectangle?) {
  }
  override fun setToHideOnEmptyContent(hideOnEmpty: Boolean) {
  }
  /**
   * Defaults to showing the button when the host is disabled or the manager has no host window for
   * this id.
   */
  override fun isShowStripeButton(): Boolean {
    if(!BackendToolWindowHost.isEnabled()) return true
    val hostToolWindow = getToolWindowManager().getHostToolWindow(id) ?: return true
    return hostToolWindow.isShowStripeButton
  }
  override fun setShowStripeButton(value: Boolean) {
  }
  override fun showContentPopup(inputEvent: InputEvent) {
  }
  override fun setTitleActions(actions: List<AnAction>) {
    titleActions = actions
  }
  override fun stretchWidth(value: Int) {
  }
  override fun stretchHeight(value: Int) {
  }
  override fun setAdditionalGearActions(additionalGearActions: ActionGroup?) {
    this.additionalGearActions = additionalGearActions
  }
  override fun setTabActions(vararg actions: AnAction) {
    // Replaces the tab actions rather than appending, so repeated calls do not pile up.
    westActionGroup.removeAll()
    westActionGroup.addAll(*actions)
  }
  override fun setTabDoubleClickActions(actions: MutableList<AnAction>) {
  }
}
