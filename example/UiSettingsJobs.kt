/*
 * Runs six checks of how Swing components, intentions, mod-commands and settings pages reach thin
 * clients, printing one line per check. The first three convert Swing components to Be models with
 * TrackOptions for the controller session and act on both sides; they share one
 * LifetimeDefinition, which run terminates last. The other three use a temporary guest client:
 * they request the Alt+Enter intentions menu, execute mod-commands under each client's id, and
 * take a remote settings session through page edits, a failing apply and a final apply. The
 * intention and configurable classes are loaded from inline plug-in descriptors that name the
 * nested classes.
 */
package example

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.IntentionActionWithOptions
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeWithMe.ClientId
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.DynamicPlugins
import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModNavigate
import com.intellij.modcommand.ModShowConflicts
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.psi.PsiFile
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.jetbrains.codeWithMe.model.BeControlConfigurableComponentContent
import com.jetbrains.codeWithMe.model.ConfigurableComponent
import com.jetbrains.codeWithMe.model.ConfigurableModel
import com.jetbrains.codeWithMe.model.RemoteSettingsSession
import com.jetbrains.codeWithMe.model.RemoteSettingsSessionKey
import com.jetbrains.codeWithMe.model.getRemoteSettingsModel
import com.jetbrains.ide.model.popups.RdIntentionPreviewHtml
import com.jetbrains.ide.model.popups.RdPopupSubmenuExpand
import com.jetbrains.ide.model.popups.intentionsMenuModel
import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.util.directTransferComponents
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.isComponentInModalWindowLikeContext
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.sendSyntheticClick
import com.jetbrains.rdserver.ui.converters.utils.ComponentConverterUtil.setTextFrom
import com.jetbrains.thinclient.ThinClient
import java.awt.Insets
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTextField
import javax.swing.border.EmptyBorder
import kotlinx.coroutines.runBlocking

object UiSettingsJobs {
  fun run(project: Project, client: ThinClient) {
    val lifetime = LifetimeDefinition()
    val options = TrackOptions(client.session!!)
    println(comboBox(options, lifetime))
    println(newItemPopup(options, lifetime))
    println(componentHelpers(options, lifetime))
    val guest = ThinClient("guest", ClientKind.GUEST).also { it.connect() }
    println(altEnterMenu(project, client, guest))
    println(modCommandGate(project, client, guest))
    println(remoteSettings(project, client, guest))
    guest.disconnect()
    lifetime.terminate()
  }

  /**
   * Assumes every control is a BeLabel; the cast throws otherwise.
   */
  private fun texts(controls: List<BeControl>) = controls.map { (it as BeLabel).text.value }

  private fun comboBox(options: TrackOptions, lifetime: LifetimeDefinition): String {
    val model = DefaultComboBoxModel(arrayOf("alpha", "beta", "gamma"))
    val combo = JComboBox(model).apply { selectedIndex = 1 }
    // 'beta' starts selected. After conversion, the client-side selectedIndex is set to 2 and the
    // Swing selection is read back; then a fourth item is added to the Swing model to see whether
    // the Be values follow.
    val be = combo.toBeModel(options, lifetime) as BeComboBox
    val before = "items=${texts(be.values)} selected=${be.selectedIndex.value}"
    be.selectedIndex.value = 2
    val picked = combo.selectedItem
    model.addElement("delta")
    // An editable combo box is converted separately, and only the class of its model is printed.
    val editable = JComboBox(arrayOf("x")).apply { isEditable = true }.toBeModel(options, lifetime)
    return "combo box: $before; client picks 2 -> component selects $picked; model adds delta -> ${be.values.size} items; editable -> ${editable.javaClass.simpleName}"
  }

  /**
   * Builds a new-item panel with an optional 'Foo' text field and an optional list whose first
   * item is selected.
   */
  private fun popupPanel(text: Boolean, items: Array<String>?) = NewItemSimplePopupPanel().apply {
    if (text) add(JTextField("Foo"))
    if (items != null) add(JList(items).apply { selectedIndex = 0 })
  }

  private fun newItemPopup(options: TrackOptions, lifetime: LifetimeDefinition): String {
    var applied = 0
    // applied counts every applyAction call, from both Enter and the double click.
    val panel = popupPanel(true, arrayOf("Class", "Interface", "Enum")).apply { applyAction = com.intellij.util.Consumer { applied++ } }
    val be = panel.toBeModel(options, lifetime)
    val textBox = be.descendants().filterIsInstance<BeTextBox>().first()
    val lines = be.descendants().filterIsInstance<BeTreeGridLine>().toList()
    // Runs each custom shortcut handler registered on the text box for exactly this ShortcutSet
    // instance, compared by identity.
    fun press(shortcut: com.intellij.openapi.actionSystem.ShortcutSet) = textBox.customShortcuts.filter { it.first === shortcut }.forEach { it.second() }
    press(CommonShortcuts.ENTER)
    be.descendants().filterIsInstance<BeTreeGrid>().first().doubleClick.fire(Unit)
    repeat(3) { press(CommonShortcuts.getMoveDown()) }
    val afterDown = lines.indexOfFirst { it.isSelected.value }
    press(CommonShortcuts.getMoveUp())
    val afterUp = lines.indexOfFirst { it.isSelected.value }
    // Prints each variant's converted class, plus the label text when conversion yields a BeLabel.
    val fallbacks = listOf(popupPanel(true, arrayOf("One")), popupPanel(true, null), popupPanel(false, arrayOf("A", "B")), popupPanel(false, null))
      .map { it.toBeModel(options, lifetime).let { c -> c.javaClass.simpleName + if (c is BeLabel) " '${c.text.value}'" else "" } }
    return "new item popup: ${be.javaClass.simpleName} of ${be.children().map { it.javaClass.simpleName }}; Enter + double click applied $applied; " +
           "Down x3 -> line $afterDown (wraps), Up -> line $afterUp; fallbacks (one item, no list, no text field, nothing) -> $fallbacks"
  }

  private fun componentHelpers(options: TrackOptions, lifetime: LifetimeDefinition): String {
    // IdeaTitledBorder with title 'General', indent 4 and insets 1,2,3,4; the title and indent are
    // read from the converted BeTitledBorder.
    val titled = JPanel().apply { border = IdeaTitledBorder("General", 4, Insets(1, 2, 3, 4)) }.toBeModel(options, lifetime).border.value as BeTitledBorder
    // Scale factor 2 applies only while the margin panel is converted and is set back to 1 right
    // after, so later conversions run at scale 1.
    JBUI.scaleFactor = 2f
    // The anonymous border reports JBInsets(1, 2, 3, 4) whatever its constructor insets, so the
    // margin shows how those insets convert at scale 2.
    val margin = JPanel().apply { border = object : EmptyBorder(0, 0, 0, 0) { override fun getBorderInsets(c: java.awt.Component?) = JBInsets(1, 2, 3, 4) } }.toBeModel(options, lifetime).margin.value
    JBUI.scaleFactor = 1f
    val sized = JPanel().apply { preferredSize = java.awt.Dimension(120, 40) }
    // The same 120x40 panel is converted once with a POPUP conversion context and once with the
    // default options, so the preferred sizes can be compared.
    val inPopup = sized.toBeModel(TrackOptions(options.session, conversionContext = BeConversionContext.POPUP), lifetime).preferredSize.value
    val plain = sized.toBeModel(options, lifetime).preferredSize.value
    val tracked = JComboBox(arrayOf("on"))
    val trackedBe = tracked.toBeModel(options, lifetime)
    // Disabled only after conversion, so trackedBe.enabled shows whether the model follows later
    // changes.
    tracked.isEnabled = false
    // The text and shortcutIndex printed below show how setTextFrom handles the ampersand in
    // '&Open'.
    val label = BeLabel(false).apply { setTextFrom("&Open") }
    var click = ""
    val button = JButton().apply { addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { click = "${e.clickCount} at ${e.x},${e.y}" } }) }
    // Sends a synthetic click with count 2 inside a 10x20 rectangle. The listener records the
    // count and coordinates it receives, and click stays empty if no click arrives.
    button.sendSyntheticClick(2, Rectangle(0, 0, 10, 20))
    // The button was never added to a window; the last value reports the modal-like check for that
    // case.
    return "component helpers: titled border '${titled.title}' indent ${titled.indent}; JBInsets at scale 2 -> $margin; preferred size in popup $inPopup, elsewhere $plain; " +
           "combo box disabled after conversion -> enabled=${trackedBe.enabled.value}; '&Open' -> '${label.text.value}' mnemonic ${label.shortcutIndex.value}; synthetic click $click; " +
           "modal-like without a window: ${isComponentInModalWindowLikeContext(button)}"
  }

  /**
   * Delegates every Editor member to a new editor over a document holding 'class Main'; each
   * instance creates its own editor.
   */
  class DemoEditor : Editor by com.intellij.openapi.editor.EditorFactory.getInstance().createEditor(com.intellij.openapi.editor.impl.DocumentImpl("class Main"))

  /**
   * High-priority intention with an HTML preview; invoked counts invocations across all instances.
   */
  class RenameIntention : IntentionAction, PriorityAction {
    override val text: String = "Rename symbol"
    override val priority = PriorityAction.Priority.HIGH
    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {
      invoked++
    }

    /**
     * The preview is fixed HTML and ignores the file and editor.
     */
    override fun generatePreview(project: Project, editor: Editor, file: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.Html("<b>renamed</b>")

    companion object {
      var invoked = 0
    }
  }

  /**
   * Intention that offers a RenameIntention as its only option; invoking it does nothing.
   */
  class InlineIntention : IntentionActionWithOptions {
    override val text: String = "Inline variable"
    override val options: List<IntentionAction> = listOf(RenameIntention())
    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {}
  }

  /**
   * RunInspectionIntention subclass with its own text and an empty invoke.
   */
  class RunOneInspection : RunInspectionIntention() {
    override val text: String = "Run inspection"
    override fun invoke(project: Project, editor: Editor?, file: PsiFile) {}
  }

  private fun altEnterMenu(project: Project, client: ThinClient, guest: ThinClient): String {
    // Registers the three intentions at run time. ${'$'} yields the '$' that separates nested
    // class names in their binary names.
    DynamicPlugins.loadPlugin("""<idea-plugin><id>demo.intentions</id><extensions defaultExtensionNs="com.intellij">
      <intentionAction className="example.UiSettingsJobs${'$'}RenameIntention"/><intentionAction className="example.UiSettingsJobs${'$'}InlineIntention"/>
      <intentionAction className="example.UiSettingsJobs${'$'}RunOneInspection"/></extensions></idea-plugin>""")
    // Opens the project for the controller only if it has no session yet; the guest always opens
    // it here.
    client.session!!.projectSessions.firstOrNull { it.project == project } ?: client.openProject(project)
    guest.openProject(project)
    // Each client gets its own DemoEditor, registered under its client id before its menu is
    // requested.
    ClientEditorManager.editorOpened(DemoEditor(), client.session!!.clientId)
    ClientEditorManager.editorOpened(DemoEditor(), guest.session!!.clientId)
    // The !! throws if the request returns null.
    val menu = runBlocking { client.protocol.intentionsMenuModel.requestMenu.startSuspending(0) }!!
    val items = menu.items.value!!.items
    // Lists each item's first text part with its kind, priority and child count. items[0] is
    // executed and previewed and items[1] is expanded below, so the menu needs at least two items.
    val listed = items.map { "${it.text.parts.first().text} (${it.kind}, ${it.priority}, children ${it.children.size})" }
    val executed = runBlocking { menu.executeItem.startSuspending(items[0].id) }
    val preview = runBlocking { menu.previewItem.startSuspending(items[0].id) } as RdIntentionPreviewHtml
    // The client asks to expand items[1] by setting expandSubmenu. Its submenu is read back for
    // the printout and prints null if nothing filled it in.
    val expand = RdPopupSubmenuExpand(items[1].id).also { menu.expandSubmenu.value = it }
    val guestMenu = runBlocking { guest.protocol.intentionsMenuModel.requestMenu.startSuspending(0) }!!
    return "alt+enter menu: $listed; execute -> $executed (invoked ${RenameIntention.invoked}); preview -> ${preview.html}; " +
           "expand -> submenu of ${expand.submenu.value?.items?.value?.items?.size}; guest sees ${guestMenu.items.value!!.items.size} items"
  }

  /**
   * Executes mod-commands under an explicit client id and reports what the executor logged
   * (interactive runs) or returned (batch runs), so guest and controller outcomes can be compared.
   */
  private fun modCommandGate(project: Project, client: ThinClient, guest: ThinClient): String {
    val executor = ModCommandExecutor.getInstance()
    // The executed log is shared and cleared before each interactive run, so each result lists
    // only that run's commands; ModDisplayMessage entries print as errors.
    val log = (executor as ModCommandExecutorImpl).executed
    val context = ActionContext(project)
    // A composite of a navigation and a system-options update, run interactively for both the
    // guest and the controller.
    val forbidden = ModCompositeCommand(listOf(ModNavigate(), ModUpdateSystemOptions()))
    fun interactive(who: ThinClient, command: ModCommand): String {
      log.clear()
      ClientId.withExplicitClientId(who.session!!.clientId) { executor.executeInteractively(context, command, null) }
      return log.joinToString { if (it is ModDisplayMessage) "error '${it.messageText}'" else it.javaClass.simpleName }
    }
    // Prints 'error ...' when the result is an ErrorMessage, otherwise the result's toString.
    fun batch(who: ThinClient, command: ModCommand) =
      ClientId.withExplicitClientId(who.session!!.clientId) { executor.executeInBatch(context, command) }.let { if (it is ModCommandExecutor.ErrorMessage) "error '${it.message}'" else "$it" }
    return "modcommand gate: guest interactive [${interactive(guest, forbidden)}], conflicts dialog [${interactive(guest, ModShowConflicts())}]; " +
           "controller [${interactive(client, forbidden)}]; guest batch options -> ${batch(guest, ModUpdateSystemOptions())}, conflicts -> ${batch(guest, ModShowConflicts())}"
  }

  /**
   * Settings page whose stored value starts as 'a'. isModified compares the text field with that
   * value; apply rejects empty text with a ConfigurationException and otherwise stores the text;
   * reset copies the value back into the field; disposeUIResources counts its calls.
   */
  class DemoConfigurable : Configurable {
    var value = "a"
    var textField = JTextField("a")
    var disposed = 0
    override val displayName: String = "Demo"
    override fun createComponent(): JComponent = JPanel().apply { add(textField) }
    override val isModified: Boolean
      get() = textField.text != value

    override fun apply() {
      if (textField.text.isEmpty()) throw ConfigurationException("Value must not be empty", "Demo")
      value = textField.text
    }

    override fun reset() {
      textField.text = value
    }

    override fun disposeUIResources() {
      disposed++
    }
  }

  /**
   * Polls get every 10 ms and returns the first non-null value; after 5 s without one, error
   * throws IllegalStateException('timed out').
   */
  private fun <T> await(get: () -> T?): T {
    val deadline = System.currentTimeMillis() + 5000
    while (System.currentTimeMillis() < deadline) {
      get()?.let { return it }
      Thread.sleep(10)
    }
    error("timed out")
  }

  private fun remoteSettings(project: Project, client: ThinClient, guest: ThinClient): String {
    // Settings sessions are keyed by project name.
    val key = RemoteSettingsSessionKey(project.name)
    val sessions = client.protocol.getRemoteSettingsModel().remoteSettingsSessions
    // Waits for the controller's first session and then for the guest's; only the guest's page
    // count is kept, for the printout.
    val first = await { sessions[key] }
    val guestInfos = await { guest.protocol.getRemoteSettingsModel().remoteSettingsSessions[key] }.configurablesInfos.size
    // Loads a plug-in that adds a configurable. The code then waits for the first session to be
    // flagged plannedToDispose, allows its disposal, and waits for a different session object
    // under the same key.
    DynamicPlugins.loadPlugin("""<idea-plugin><id>demo.settings</id><extensions defaultExtensionNs="com.intellij">
      <applicationConfigurable id="demo" instance="example.UiSettingsJobs${'$'}DemoConfigurable"/></extensions></idea-plugin>""")
    // takeIf yields null while the flag is false, so await keeps polling until it turns true.
    await { first.plannedToDispose.value.takeIf { it } }
    first.canBeDisposed.value = true
    // The identity check skips the old session until the replacement appears.
    val session: RemoteSettingsSession = await { sessions[key]?.takeIf { it !== first } }
    // The client opens page 'demo' by adding a ConfigurableModel and giving it a content
    // component. The control placed there is then looked up in directTransferComponents to reach
    // the Swing panel.
    val page = ConfigurableModel().also { session.configurablesModels["demo"] = it }
    val component = ConfigurableComponent().also { page.contentComponent.value = it }
    val control = (component.content.value as BeControlConfigurableComponentContent).control
    val swing = directTransferComponents.getValue((control as com.jetbrains.ide.model.uiautomation.BeDirectTransferControl).componentId).component
    // True only if the panel's data context yields a Settings instance.
    val settingsInContext = DataManager.getData(swing, Settings.KEY.name) is Settings
    // The panel's first child is the configurable's text field. 'b' differs from the stored 'a',
    // so DemoConfigurable.isModified is true when checked.
    val field = (swing.getComponent(0) as JTextField).apply { text = "b" }
    page.checkIsModified.fire(Unit)
    val modified = page.isModified.value
    // Empty text makes DemoConfigurable.apply throw a ConfigurationException; the last entry of
    // Messages.shownMessages is printed up to its first ':'.
    field.text = ""
    page.apply.fire(Unit)
    val dialog = Messages.shownMessages.last().substringBefore(":")
    // Session-level apply with 'c'. The configurable found through Settings then shows its stored
    // value and how many times its UI was disposed.
    field.text = "c"
    session.apply.fire(Unit)
    val configurable = (DataManager.getData(swing, Settings.KEY.name) as Settings).find("demo") as DemoConfigurable
    // A page id that has no configurable; the cast assumes its content is a BeLabel and throws
    // otherwise.
    val unknown = ConfigurableComponent().also { c -> ConfigurableModel().also { session.configurablesModels["nope"] = it }.contentComponent.value = c }
    val unknownText = ((unknown.content.value as BeControlConfigurableComponentContent).control as BeLabel).text.value
    return "remote settings: first session ${first.configurablesInfos.size} pages, guest's ${guestInfos}; after plug-in load replaced -> ${session.configurablesInfos.map { it.displayName }}; " +
           "page shows ${control.javaClass.simpleName}, settings in its data context $settingsInContext; modified -> $modified; empty value apply -> error dialog '$dialog'; " +
           "OK -> applied '${field.text}', value ${configurable.value}, UI disposed ${configurable.disposed}x; unknown id -> label '$unknownText'"
  }
}
