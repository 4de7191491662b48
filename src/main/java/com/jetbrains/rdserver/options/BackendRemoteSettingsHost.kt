/*
 * Publishes the backend's settings tree to a remote client as a session in the protocol's remote
 * settings model, keyed by the project's id. It rebuilds that session when plugins load or unload.
 * Every configurable the client opens gets its Swing component mirrored through a direct-transfer
 * control, and its apply, reset and modified-check signals run locally. When the whole dialog is
 * applied or cancelled, the configurables it tracked are forgotten and their components disposed.
 * Refreshes are coalesced and run on the EDT. A live session is swapped only after the client
 * reports it can be disposed.
 */
package com.jetbrains.rdserver.options

import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.UnnamedConfigurable
import com.intellij.openapi.options.ex.ConfigurableCardPanel
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.options.newEditor.SettingsTreeView
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.text.HtmlBuilder
import com.intellij.openapi.util.text.HtmlChunk
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.EmptyConfigurableComponentContent
import com.jetbrains.codeWithMe.model.MethodTable
import com.jetbrains.codeWithMe.model.RemoteSettingsModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.TopComponentControllerModel
import com.jetbrains.codeWithMe.model.TopComponentModel
import com.jetbrains.codeWithMe.model.getRemoteSettingsModel
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.core.protocol
import com.jetbrains.rdserver.lux.util.createDirectTransferComponent
import java.lang.reflect.InvocationTargetException
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owned by one client app session and bounded by the given lifetime; everything it subscribes to
 * or registers is torn down with that lifetime.
 */
class BackendRemoteSettingsHost(
  private val lifetime: Lifetime,
  private val project: Project?,
  private val session: ClientAppSession,
) {
  /**
   * A null project gives a key with a null project id; the same key is used for every read and
   * write of the session map.
   */
  private val key = RemoteSettingsSessionKey(project?.getRdProjectId())
  /**
   * Looked up again from the session's protocol on each access rather than cached.
   */
  private val model: RemoteSettingsModel
    get() = session.protocol.getRemoteSettingsModel()
  /**
   * True while a refresh is queued but has not yet started, so bursts of plugin events schedule at
   * most one pending refresh.
   */
  private val isRefreshRequested = AtomicBoolean(false)
  /**
   * Keyed by object identity, so two configurables that are equal but distinct each get their own
   * component; entries live until the dialog closes.
   */
  private val initializedConfigurables: IdentityHashMap<Configurable, JComponent?> = IdentityHashMap()

  /**
   * The map cannot tell a stored null from a missing entry, so a configurable whose component came
   * back null is created again on the next call with createIfNeeded.
   */
  private fun getComponent(configurable: Configurable, createIfNeeded: Boolean): JComponent? {
    val component = initializedConfigurables[configurable]
    // Caching the new component means later content views of the same configurable reuse it
    // instead of building a second one.
    if (component == null && createIfNeeded) {
      return ConfigurableCardPanel.createConfigurableComponent(configurable).also { initializedConfigurables[configurable] = it }
    }
    return component
  }

  /**
   * Each configurable that got a component is asked to dispose its UI resources before the map is
   * emptied, so a reopened dialog builds fresh components.
   */
  private fun disposeComponents() {
    for (configurable in initializedConfigurables.keys) {
      configurable.disposeUIResources()
    }
    initializedConfigurables.clear()
  }

  /**
   * The first refresh runs on the EDT before the plugin listener is attached, so the initial
   * session exists before any plugin event can trigger a refresh.
   */
  fun bind(): Job = lifetime.coroutineScope.launch {
    withContext(Dispatchers.EDT) {
      refreshRemoteSettingsModel()
    }

    // The bus connection is tied to a disposable nested in the lifetime, so the listener goes away
    // when the host does.
    ApplicationManager.getApplication().messageBus.connect(lifetime.createNestedDisposable())
      .subscribe(DynamicPluginListener.TOPIC, object : DynamicPluginListener {
        override fun pluginLoaded(pluginDescriptor: IdeaPluginDescriptor) {
          requestRefresh()
        }

        override fun pluginUnloaded(pluginDescriptor: IdeaPluginDescriptor, isUpdate: Boolean) {
          requestRefresh()
        }
      })
  }

  /**
   * Safe to call from any thread; the actual work is moved onto the EDT.
   */
  private fun requestRefresh() {
    // Only the caller that flips the flag from false to true launches a refresh; the others
    // return, knowing one is already queued.
    if (!isRefreshRequested.compareAndSet(false, true)) return
    lifetime.coroutineScope.launch(Dispatchers.EDT) {
      // The flag is cleared before refreshing, so a plugin event that arrives during the refresh
      // queues one more pass and is not lost.
      isRefreshRequested.set(false)
      refreshRemoteSettingsModel()
    }
  }

  /**
   * Works as a small state machine over the session stored under the key: missing or disposable
   * means replace it now, already planned means wait, otherwise mark it planned and wait for the
   * client.
   */
  private suspend fun refreshRemoteSettingsModel() {
    val content = model.remoteSettingsSessions[key]
    // No session yet for this key, for example on the first bind: create one and publish it.
    if (content == null) {
      LOG.trace(decryptString(1387638090 + 49575, -1387638090 - 39484, 126569778914947L.toInt()))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    // The client has said the old session may go, so it is replaced at once.
    if (content.canBeDisposed.value) {
      LOG.trace(decryptString(1387638090 + 49580, -1387638090 - 25526, 126569778914947L.toInt()))
      model.remoteSettingsSessions[key] = createNewSession()
      return
    }

    // A replacement is already pending on this session, and the subscription made below will
    // trigger it, so nothing more is done here.
    if (content.plannedToDispose.value) {
      LOG.trace(decryptString(1387638090 + 49578, 1387638090 + 29740, 126569778914947L.toInt()))
      return
    }

    LOG.trace(decryptString(1387638090 + 49581, -1387638090 - 39655, 126569778914947L.toInt()))
    // Marking the session planned first makes any later refresh take the early return above
    // instead of subscribing again.
    content.plannedToDispose.set(true)
    // When the client flips canBeDisposed to true, another refresh is requested; that pass sees
    // the flag and swaps in a new session.
    content.canBeDisposed.advise(lifetime) {
      LOG.trace(decryptString(374598060 - 50721, 374598060 - 39510, 57656015547374L.toInt()) + it)
      if (it) {
        LOG.trace(decryptString(374598060 - 50722, -374598060 + 43851, 57656015547374L.toInt()))
        requestRefresh()
      }
    }
  }

  /**
   * Built on the default dispatcher; the signals and views it wires up are advised with the host
   * lifetime and stay active after it returns.
   */
  private suspend fun createNewSession(): RemoteSettingsSession {
    return withContext(Dispatchers.Default) session@{
      // A non-controller client gets an empty session with no configurables or groups.
      if (!session.isController) return@session RemoteSettingsSession(emptyList(), emptyList())

      val configurablesStorage = BackendConfigurablesStorage(project)
      // From here on, session means this new RemoteSettingsSession, which shadows the host's
      // client session field inside the block.
      val session = RemoteSettingsSession(configurablesStorage.configurablesInfos, configurablesStorage.groupInfos)

      // Collects every configurable the client has opened in this dialog; apply checks only these
      // for modifications.
      val probablyChangedConfigurables = mutableSetOf<UnnamedConfigurable>()

      val groups = listOf(createGroup(configurablesStorage))
      // The settings object made here is what the data panel below returns for the settings data
      // key.
      val mySettings = session.createMySettings(this@BackendRemoteSettingsHost, probablyChangedConfigurables, groups)

      val dataContextPanel = JPanel()
      // The data provider is registered only if the lifetime is still alive, and removed when it
      // ends, so components hosted under this panel can find the settings object.
      lifetime.bracketIfAlive({
                                DataManager.registerDataProvider(dataContextPanel) {
                                  if (Settings.KEY.`is`(it)) mySettings else null
                                }
                              }, {
                                DataManager.removeDataProvider(dataContextPanel)
                              })

      // Setup actions listeners
      session.apply.advise(lifetime) {
        // Applying first and cleaning up second matters: cleanup clears the set that apply reads
        // and disposes the components being applied.
        applyChangesIfNeed(probablyChangedConfigurables)
        cleanupOnDialogClose(probablyChangedConfigurables)
      }
      session.cancel.advise(lifetime) {
        cleanupOnDialogClose(probablyChangedConfigurables)
      }

      // Setup spotlights manager
      val spotlightsManager = lazy {
        BackendSpotlightsManager(project, groups, session, lifetime, lifetime.coroutineScope)
      }

      // Runs for each configurable model the client adds, with a lifetime that ends when that
      // model is removed.
      session.configurablesModels.view(lifetime) { configurableModelLifetime, configurableId, configurableModel ->
        val configurable = configurablesStorage.getConfigurable(configurableId)
        // An unknown id gets an error label as its content instead of a configurable, and is not
        // tracked for apply.
        if (configurable == null) return@view showConfigurableNotFoundError(configurableId, configurableModel, configurableModelLifetime)
        probablyChangedConfigurables.add(configurable)

        initConfigurableModel(configurableModel, configurable, configurableModelLifetime, spotlightsManager, dataContextPanel)
      }

      LOG.trace(decryptSessionString(-1639030350 + 50540, 1639030350 - 64905, 21211204494123L.toInt()))

      return@session session
    }
  }

  /**
   * Wires one client-side configurable model to the real configurable; every call into the
   * configurable runs under the local client id.
   */
  private fun initConfigurableModel(
    configurableModel: ConfigurableModel,
    configurable: Configurable,
    configurableModelLifetime: Lifetime,
    spotlightsManager: Lazy<BackendSpotlightsManager>,
    dataContextPanel: JComponent,
  ) {
    // The component is created eagerly, when the model appears, not when content is first
    // requested; a null result yields empty content later.
    val configurableComponent = ClientId.withExplicitClientId(ClientId.localId) { getComponent(configurable, true) }
    // A ConfigurationException from a per-page apply is logged and shown to the user; other
    // exceptions are not caught here.
    configurableModel.apply.advise(configurableModelLifetime) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) { configurable.apply() }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
    }
    configurableModel.reset.advise(configurableModelLifetime) {
      ClientId.withExplicitClientId(ClientId.localId) { configurable.reset() }
    }
    // The client asks and the backend answers by writing the current modified state back into the
    // model.
    configurableModel.checkIsModified.advise(configurableModelLifetime) {
      configurableModel.isModified.set(ClientId.withExplicitClientId(ClientId.localId) { configurable.isModified })
    }

    // Each non-null content component model gets a control built from the same cached component,
    // torn down with that content's lifetime.
    configurableModel.contentComponent.viewNotNull(configurableModelLifetime) { lifetime, contentComponentModel ->
      createComponent(
        contentComponentModel,
        configurable,
        configurableComponent,
        lifetime,
        spotlightsManager.value,
        dataContextPanel,
      )
    }

    // Only configurables that also provide a top component get a top component view.
    val topComponentProvider = asTopComponentProvider(configurable)
    if (topComponentProvider != null) {
      configurableModel.topComponentModel.viewNotNull(configurableModelLifetime) { lifetime, topComponentModel ->
        createComponent(topComponentModel, topComponentProvider, lifetime)
      }
    }
  }

  /**
   * Logs the missing id as an error and, whenever the client sets a content component, fills it
   * with a label carrying the same message.
   */
  private fun showConfigurableNotFoundError(
    configurableId: String,
    configurableModel: ConfigurableModel,
    lifetime: Lifetime,
  ) {
    val msg = SplitBackendBundle.message(decryptString(-1604427870 + 31587, -1604427870 + 25976, 40697505682300L.toInt()), configurableId)
    LOG.error(msg)
    // A null content component is ignored; only a present one receives the label.
    configurableModel.contentComponent.advise(lifetime) {
      if (it != null) {
        val content = BeControlConfigurableComponentContent(msg.label())
        it.content.set(content)
      }
    }
  }

  /**
   * Fills the content model either with empty content or with a live control that mirrors the
   * Swing component for the client.
   */
  private fun createComponent(
    contentComponentModel: ConfigurableComponent,
    configurable: Configurable,
    configurableComponent: JComponent?,
    lifetime: Lifetime,
    spotlightsManager: BackendSpotlightsManager,
    dataContextPanel: JComponent,
  ) {
    // A configurable that produced no component still gets content, so the client is not left
    // without any.
    if (configurableComponent == null) contentComponentModel.content.set(EmptyConfigurableComponentContent())
    else {
      spotlightsManager.installSpotlightPainter(configurableComponent, configurable, lifetime)
      val control = createDirectTransferComponent(
        lifetime,
        session,
        configurableComponent,
        dataContextPanel = dataContextPanel,
      )

      // If the component already sits inside a dialog window, its root pane is tagged with the
      // host key so other code can recognise it.
      val window = SwingUtilities.getWindowAncestor(configurableComponent)
      if (window is JDialog) {
        window.rootPane?.putClientProperty(SETTINGS_HOST_WINDOW_KEY, true)
      }

      contentComponentModel.content.set(BeControlConfigurableComponentContent(control))
    }
  }

  /**
   * Builds the top component for a configurable that provides one, bound to the given lifetime.
   */
  private fun createComponent(
    topComponentModel: TopComponentModel,
    topComponentProvider: Configurable.TopComponentProvider,
    lifetime: Lifetime,
  ) {
    val topComponentControllerModel = TopComponentControllerModel()
    // The controller model is published before the provider is asked for its center component, so
    // the controller handed to it is already attached.
    topComponentModel.topComponentControllerModel.set(topComponentControllerModel)
    val centerComponent = topComponentProvider.getCenterComponent(componentController(topComponentControllerModel, lifetime, this))
    val beComponent = createDirectTransferComponent(lifetime, session, centerComponent)
    topComponentModel.topComponent.set(beComponent)
  }

  /**
   * Applies only the tracked configurables that report a modification, timing the detection and
   * apply phases separately and logging a summary.
   */
  private fun applyChangesIfNeed(probablyChangedConfigurables: MutableSet<UnnamedConfigurable>) {
    // The clock is reached through a reflective method table
    val startArguments = MethodTable.arguments()
    val startMethod = MethodTable.lookup(-5218646100005702814L, 110699212158488L)
    val startApplyTime = try {
      // An exception thrown by the invoked method is unwrapped and rethrown as itself, not as the
      // reflection wrapper.
      startMethod.invoke(null, *startArguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    var isModifiedErrors = 0
    // A configurable whose isModified throws is logged, counted, and treated as unmodified, so it
    // is not applied.
    val changedConfigurables = probablyChangedConfigurables.filter {
      try {
        ClientId.withExplicitClientId(ClientId.localId) { it.isModified }
      }
      catch (t: Throwable) {
        isModifiedErrors++
        LOG.error(t)
        false
      }
    }
    val detectArguments = MethodTable.arguments()
    val detectMethod = MethodTable.lookup(-5218646100005702814L, 110699212158488L)
    val endDetectTime = try {
      detectMethod.invoke(null, *detectArguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // For example, readings of 1000 at the start and 1040 after detection give a detection time of
    // 40.
    val detectIsModifiedTimeMillis = endDetectTime - startApplyTime

    var errors = 0
    // A ConfigurationException shows the user a dialog but is not counted in errors; any other
    // failure is logged and counted, and the loop goes on to the next configurable.
    for (configurable in changedConfigurables) {
      try {
        ClientId.withExplicitClientId(ClientId.localId) { configurable.apply() }
      }
      catch (e: ConfigurationException) {
        LOG.warn(e)
        showOnApplyExceptionMessage(e, configurable)
      }
      catch (e: Throwable) {
        errors++
        LOG.error(e)
      }
    }

    val endArguments = MethodTable.arguments()
    val endMethod = MethodTable.lookup(-5218646100005702814L, 110699212158488L)
    val endTime = try {
      endMethod.invoke(null, *endArguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Detection time is subtracted so this covers only the apply loop: with readings 1000, 1040
    // and 2300 it gives 2300 minus 1000 minus 40, which is 1260.
    val applyTimeMillis = endTime - startApplyTime - detectIsModifiedTimeMillis
    val totalCount = probablyChangedConfigurables.size
    val modifiedCount = changedConfigurables.size

    val message = decryptString(725079240 + 10651, 725079240 + 10837, 110699212158488L.toInt()) + detectIsModifiedTimeMillis +
                  decryptString(725079240 + 10650, 725079240 + 5557, 110699212158488L.toInt()) + applyTimeMillis +
                  decryptString(725079240 + 10653, -725079240 + 2414, 110699212158488L.toInt()) + totalCount +
                  decryptString(725079240 + 10652, 725079240 + 289, 110699212158488L.toInt()) + modifiedCount +
                  decryptString(725079240 + 10655, 725079240 - 18562, 110699212158488L.toInt()) + isModifiedErrors +
                  decryptString(725079240 + 10654, 725079240 - 18493, 110699212158488L.toInt()) + errors
    // Either phase going over its threshold turns the trace into a warning; in the example above
    // 1260 exceeds 1000 and a warning is logged.
    if (detectIsModifiedTimeMillis > 100 || applyTimeMillis > 1000) {
      LOG.warn(decryptString(725079240 + 10673, -725079240 - 7300, 110699212158488L.toInt()) + message)
    }
    else {
      LOG.trace(message)
    }
  }

  /**
   * Shows a modal error dialog with a header line, then the exception's HTML message, titled with
   * the exception's title.
   */
  private fun showOnApplyExceptionMessage(
    e: ConfigurationException,
    configurable: UnnamedConfigurable,
  ) {
    val builder = HtmlBuilder()
    // Only a named configurable gets its display name in the header and a project resolved from
    // the settings tree; an unnamed one gets a generic header and no project.
    val configurableProject = if (configurable is Configurable) {
      builder.append(SplitBackendBundle.message(decryptString(-1012122540 - 64742, -1012253610 + 61673, 43545661241102L.toInt()),
                                                configurable.displayName)).br()
      SettingsTreeView.prepareProject(null, configurable)
    }
    else {
      builder.append(SplitBackendBundle.message(decryptString(-1012122540 - 64744, -1012122540 - 55093, 43545661241102L.toInt()))).br()
      null
    }
    builder.append(e.messageHtml)
    // The dialog parent falls back to the first project of the client session, and to no project
    // if there is none.
    Messages.showMessageDialog(
      configurableProject ?: session.projectSessions.firstOrNull()?.project,
      builder.wrapWith(HtmlChunk.html()).toString(),
      e.title,
      Messages.getErrorIcon(),
    )
  }

  /**
   * Forgets the tracked configurables and disposes the components created for them
   */
  private fun cleanupOnDialogClose(probablyChangedConfigurables: MutableSet<UnnamedConfigurable>) {
    probablyChangedConfigurables.clear()
    disposeComponents()
  }

  companion object {
    // Per-first-character offsets for the packed string table of this class
    private val STRING_KEYS = intArrayOf(
      26, 166, 62, 139, 157, 59, 90, 140, 40, 50,
      225, 20, 218, 132, 98, 63, 151, 161, 208, 123,
      171, 197, 143, 223, 81, 109, 70, 138, 237, 150,
      135, 84, 192, 247, 41, 49, 124, 234, 235, 80,
      206, 68, 54, 97, 83, 200, 95, 13, 184, 137,
      141, 188, 177, 246, 39, 125, 126, 172, 92, 198,
      226, 144, 148, 248, 196, 227, 2, 221, 118, 194,
      149, 202, 213, 209, 205, 19, 8, 173, 12, 133,
      88, 250, 72, 69, 231, 110, 187, 76, 107, 160,
      116, 85, 96, 58, 100, 203, 93, 105, 142, 179,
      153, 17, 120, 212, 45, 239, 89, 53, 43, 165,
      87, 64, 245, 241, 23, 46, 65, 156, 22, 145,
      252, 48, 47, 244, 82, 214, 255, 66, 60, 32,
      155, 128, 61, 178, 74, 4, 9, 254, 191, 186,
      152, 207, 102, 56, 216, 251, 94, 176, 117, 130,
      27, 21, 168, 24, 103, 28, 75, 211, 44, 5,
      106, 31, 108, 30, 119, 114, 111, 15, 180, 127,
      33, 233, 210, 181, 104, 164, 136, 182, 101, 29,
      35, 79, 204, 14, 170, 159, 1, 67, 55, 175,
      154, 238, 51, 25, 129, 7, 115, 229, 219, 57,
      134, 71, 162, 34, 113, 86, 77, 242, 122, 78,
      185, 230, 220, 99, 199, 18, 158, 215, 169, 249,
      73, 10, 3, 232, 52, 236, 174, 217, 243, 201,
      163, 147, 16, 36, 228, 6, 91, 131, 0, 121,
      38, 42, 193, 167, 146, 240, 195, 189, 112, 190,
      37, 222, 253, 183, 224, 11,
    )

    // Character masks used while unpacking the string table of this class
    private val CHUNK_KEYS = intArrayOf(32, 26, 9, 112, 25, 55, 88)

    // Per-first-character offsets for the packed strings used while creating a session
    private val SESSION_STRING_KEYS = intArrayOf(
      221, 135, 167, 77, 102, 100, 220, 222, 200, 25,
      86, 34, 207, 188, 192, 18, 146, 129, 2, 254,
      19, 96, 246, 185, 176, 140, 13, 201, 56, 245,
      123, 190, 138, 46, 204, 54, 38, 105, 50, 68,
      126, 177, 93, 191, 157, 35, 168, 184, 21, 111,
      169, 28, 187, 195, 181, 51, 82, 49, 163, 107,
      1, 205, 214, 175, 229, 122, 29, 10, 127, 156,
      31, 73, 72, 170, 144, 81, 155, 150, 119, 85,
      84, 239, 98, 226, 94, 79, 132, 230, 242, 88,
      55, 109, 62, 58, 104, 47, 115, 227, 117, 238,
      237, 40, 26, 179, 194, 210, 250, 76, 67, 53,
      218, 20, 37, 74, 206, 137, 166, 128, 183, 71,
      8, 16, 6, 209, 147, 131, 223, 217, 75, 17,
      145, 30, 33, 83, 121, 57, 118, 247, 148, 244,
      134, 116, 124, 52, 12, 78, 125, 65, 22, 180,
      133, 158, 255, 182, 66, 193, 198, 5, 232, 114,
      196, 212, 41, 160, 23, 159, 233, 141, 32, 63,
      64, 202, 130, 203, 231, 139, 171, 45, 253, 178,
      249, 87, 101, 42, 197, 92, 106, 95, 228, 99,
      113, 112, 208, 224, 14, 213, 174, 110, 153, 48,
      151, 243, 0, 80, 61, 136, 142, 4, 60, 252,
      189, 103, 24, 211, 225, 97, 3, 234, 236, 162,
      154, 69, 90, 199, 15, 91, 120, 172, 248, 165,
      143, 39, 173, 164, 216, 89, 161, 108, 43, 44,
      70, 241, 149, 240, 186, 215, 11, 235, 59, 9,
      36, 152, 251, 219, 27, 7,
    )

    // Character masks used while unpacking the strings used while creating a session
    private val SESSION_CHUNK_KEYS = intArrayOf(120, 71, 45, 55, 95, 11, 89)

    /**
     * These four tables must be initialised before the key below, because its initialiser already
     * calls decryptString and reads them.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(30)

    private val sessionEncryptedStrings: Array<String?> = unpackSessionStrings()
    private val sessionDecryptedStrings = arrayOfNulls<String>(2)

    // Marks the root pane of a dialog that hosts a configurable component
    val SETTINGS_HOST_WINDOW_KEY: Key<Boolean> = Key.create(decryptString(1621991250 + 13719, 1621991250 + 2171, 100834569198723L.toInt()))

    /**
     * Initialised after the key; the decoding helpers do not log, so the key's initialiser does
     * not depend on it.
     */
    private val LOG = Logger.getInstance(BackendRemoteSettingsHost::class.java)

    // Splits the two length-prefixed segments into masked table entries
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(30)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 8
      var xorBase = 60
      var lastSegment = false
      var position = -1
      while (true) {
        if (data.isEmpty()) break
        // Position first steps past the length character that precedes each chunk, so a chunk
        // starts one character after its prefix.
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // Each character is masked with the segment's base xored with one of seven rotating
          // masks, chosen by its index within the chunk.
          chars[index] = (chars[index].code xor (xorBase xor CHUNK_KEYS[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        if (position < dataLength) {
          // The character right after a chunk gives the next chunk's length; when the segment runs
          // out, the loop moves to the second segment or stops.
          chunkLength = data[position].code
          continue
        }
        if (lastSegment) break
        data = ""
        dataLength = data.length
        chunkLength = 11
        xorBase = 19
        position = -1
        lastSegment = true
      }
      return strings
    }

    // Splits the length-prefixed data into masked table entries
    private fun unpackSessionStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(2)
      var count = 0
      val data = ""
      val dataLength = data.length
      var chunkLength = 29
      var position = -1
      while (true) {
        if (data.isEmpty()) break
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          chars[index] = (chars[index].code xor (82 xor SESSION_CHUNK_KEYS[index % 7])).toChar()
          index++
        }
        while (index < chars.size)
        strings[count++] = String(chars).intern()
        position += chunkLength
        // Unlike the two-segment unpacker, this one has one segment and stops as soon as the data
        // is used up.
        if (position >= dataLength) break
        chunkLength = data[position].code
      }
      return strings
    }

    // Decodes and caches one entry of the string table of this class
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // The slot is derived from the index and key, and caches the decoded text, so each entry is
      // decoded at most once per slot and then reused.
      val slot = (index xor key xor 0x4871) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
        // The first packed character picks an offset from the table, using its low byte, that is
        // taken off both starting keys.
        val shift = STRING_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Subtraction wraps into 0 to 255: a low byte of 10 with an offset of 30 gives minus 20,
        // which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          val c = chars[i]
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenKey).toChar()
            // Even and odd positions each keep their own key, rotated right by three bits within a
            // byte and mixed with the character just decoded; a key of 1 rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }

    // Decodes and caches one entry of the strings used while creating a session
    private fun decryptSessionString(index: Int, seed: Int, key: Int): String {
      // Follows the same scheme as decryptString, but with its own slot constant, tables and
      // two-entry cache.
      val slot = (index xor key xor 0x435) and 0xffff
      if (sessionDecryptedStrings[slot] == null) {
        val chars = sessionEncryptedStrings[slot]?.toCharArray() ?: return ""
        // The offset table is the session one, so entries from the two tables cannot be decoded
        // with each other's helper.
        val shift = SESSION_STRING_KEYS[chars[0].code and 0xff]
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          val c = chars[i]
          if (i % 2 == 0) {
            chars[i] = (c.code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (c.code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        sessionDecryptedStrings[slot] = String(chars).intern()
      }
      return sessionDecryptedStrings[slot]!!
    }
  }
}
