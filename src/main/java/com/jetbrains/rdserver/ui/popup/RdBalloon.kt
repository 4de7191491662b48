/*
 * Implements the IDE Balloon contract without drawing a window: the balloon is published as a
 * BeBalloon model entry in the session's popup model host map. show converts the content and
 * settings into that model, attaches a position context chosen by the tracked component (editor
 * text, editor gutter or anything else), subscribes to hide requests and to removal of its own map
 * entry, and only then inserts the entry under a per-instance id. Every hide path (hide, dispose,
 * a client hide request, removal of the entry) ends in hideAndDispose. That method terminates a
 * nested lifetime once, which ends the subscriptions, then notifies listeners and removes the
 * entry. The lifetime's state is also what isDisposed and wasFadedOut report.
 */
package com.jetbrains.rdserver.ui.popup

import com.intellij.ide.DataManager
import com.intellij.ide.ui.ShowingContainer
import com.intellij.notification.impl.NotificationsManagerImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.ex.EditorGutterComponentEx
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.defineNestedLifetime
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.BalloonListener
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.wm.impl.status.InfoAndProgressPanel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.popup.PopupFactoryImpl
import com.intellij.util.ui.PositionTracker
import com.jetbrains.ide.model.uiautomation.BeBehaviorControl
import com.jetbrains.rd.ide.model.BeBalloon
import com.jetbrains.rd.ide.model.BeEditorAnchor
import com.jetbrains.rd.ide.model.BePopupPositionEditorAnchorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorContext
import com.jetbrains.rd.ide.model.BePopupPositionEditorGutterContext
import com.jetbrains.rd.platform.util.getProject
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.AddRemove
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.ui.BeBackendContextProvider
import com.jetbrains.rdserver.ui.converters.BeConversionContext
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import com.jetbrains.rdserver.ui.popup.settings.RdBalloonSettings
import java.awt.Dimension
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.ActionListener
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.JComponent
import javax.swing.JLayeredPane
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive

/**
 * Each instance can be shown at most once, because its lifetime is terminated on the first hide
 * and is never recreated.
 */
class RdBalloon(private val session: ClientAppSession,
                private val settings : RdBalloonSettings) : Balloon {

  companion object {
    private val encryptedStrings: Array<String?>
    private val decryptedStrings: Array<String?>

    // Unpacks the encoded string table: two segments of length-prefixed chunks, each masked with its own key
    init {
      val strings = arrayOfNulls<String>(31)
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 7
      var offset = -1
      var key = 8
      var lastSegment = false
      while (true) {
        if (data.isEmpty()) break
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var j = 0
        do {
          val mask = when (j % 7) {
            0 -> 15
            1 -> 56
            2 -> 98
            3 -> 89
            4 -> 104
            5 -> 67
            else -> 17
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        if (lastSegment) {
          break
        }
        data = ""
        dataLength = data.length
        chunkLength = 28
        offset = -1
        key = 127
        lastSegment = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(31)
    }

    private val logger = Logger.getInstance(RdBalloon::class.java)
    /**
     * Shared by all instances so each balloon gets its own key in the beBalloons map;
     * incrementAndGet makes the first id 1.
     */
    private val idCounter = AtomicInteger()

    // Decodes the table entry selected by index and seed once and caches the result
    private fun decrypt(index: Int, key: Int, seed: Int): String {
      val slot = (index xor seed xor 0x562b) and 0xffff
      val cached = decryptedStrings[slot]
      if (cached != null) {
        return cached
      }
      val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
      val shift = when (chars[0].code and 0xff) {
        0 -> 183
        1 -> 125
        2 -> 42
        3 -> 143
        4 -> 244
        5 -> 91
        6 -> 137
        7 -> 212
        8 -> 51
        9 -> 76
        10 -> 174
        11 -> 65
        12 -> 184
        13 -> 39
        14 -> 179
        15 -> 59
        16 -> 10
        17 -> 16
        18 -> 128
        19 -> 182
        20 -> 165
        21 -> 118
        22 -> 45
        23 -> 167
        24 -> 194
        25 -> 47
        26 -> 92
        27 -> 166
        28 -> 177
        29 -> 226
        30 -> 82
        31 -> 53
        32 -> 70
        33 -> 43
        34 -> 172
        35 -> 201
        36 -> 223
        37 -> 133
        38 -> 214
        39 -> 110
        40 -> 56
        41 -> 121
        42 -> 239
        43 -> 176
        44 -> 120
        45 -> 205
        46 -> 111
        47 -> 73
        48 -> 180
        49 -> 202
        50 -> 67
        51 -> 109
        52 -> 189
        53 -> 207
        54 -> 63
        55 -> 26
        56 -> 169
        57 -> 251
        58 -> 254
        59 -> 106
        60 -> 131
        61 -> 157
        62 -> 192
        63 -> 161
        64 -> 232
        65 -> 86
        66 -> 40
        67 -> 186
        68 -> 155
        69 -> 75
        70 -> 144
        71 -> 199
        72 -> 115
        73 -> 151
        74 -> 132
        75 -> 181
        76 -> 74
        77 -> 14
        78 -> 178
        79 -> 249
        80 -> 139
        81 -> 159
        82 -> 122
        83 -> 240
        84 -> 136
        85 -> 124
        86 -> 209
        87 -> 250
        88 -> 46
        89 -> 50
        90 -> 149
        91 -> 197
        92 -> 52
        93 -> 150
        94 -> 145
        95 -> 64
        96 -> 95
        97 -> 61
        98 -> 123
        99 -> 3
        100 -> 101
        101 -> 190
        102 -> 116
        103 -> 44
        104 -> 2
        105 -> 164
        106 -> 58
        107 -> 15
        108 -> 29
        109 -> 141
        110 -> 233
        111 -> 48
        112 -> 93
        113 -> 152
        114 -> 94
        115 -> 203
        116 -> 24
        117 -> 217
        118 -> 222
        119 -> 41
        120 -> 229
        121 -> 25
        122 -> 96
        123 -> 204
        124 -> 170
        125 -> 6
        126 -> 175
        127 -> 78
        128 -> 191
        129 -> 187
        130 -> 160
        131 -> 162
        132 -> 127
        133 -> 153
        134 -> 236
        135 -> 163
        136 -> 89
        137 -> 140
        138 -> 216
        139 -> 196
        140 -> 81
        141 -> 13
        142 -> 227
        143 -> 148
        144 -> 218
        145 -> 17
        146 -> 225
        147 -> 21
        148 -> 62
        149 -> 193
        150 -> 34
        151 -> 185
        152 -> 100
        153 -> 88
        154 -> 173
        155 -> 147
        156 -> 221
        157 -> 60
        158 -> 230
        159 -> 156
        160 -> 23
        161 -> 30
        162 -> 117
        163 -> 20
        164 -> 168
        165 -> 253
        166 -> 103
        167 -> 36
        168 -> 33
        169 -> 245
        170 -> 220
        171 -> 255
        172 -> 38
        173 -> 71
        174 -> 68
        175 -> 99
        176 -> 18
        177 -> 235
        178 -> 69
        179 -> 237
        180 -> 219
        181 -> 55
        182 -> 211
        183 -> 32
        184 -> 108
        185 -> 171
        186 -> 1
        187 -> 142
        188 -> 0
        189 -> 215
        190 -> 234
        191 -> 83
        192 -> 134
        193 -> 87
        194 -> 9
        195 -> 158
        196 -> 19
        197 -> 77
        198 -> 248
        199 -> 8
        200 -> 12
        201 -> 37
        202 -> 97
        203 -> 4
        204 -> 114
        205 -> 238
        206 -> 130
        207 -> 252
        208 -> 113
        209 -> 154
        210 -> 7
        211 -> 126
        212 -> 247
        213 -> 98
        214 -> 241
        215 -> 84
        216 -> 31
        217 -> 28
        218 -> 119
        219 -> 242
        220 -> 80
        221 -> 146
        222 -> 210
        223 -> 228
        224 -> 129
        225 -> 5
        226 -> 11
        227 -> 243
        228 -> 107
        229 -> 72
        230 -> 246
        231 -> 195
        232 -> 224
        233 -> 135
        234 -> 231
        235 -> 66
        236 -> 213
        237 -> 188
        238 -> 112
        239 -> 49
        240 -> 22
        241 -> 54
        242 -> 35
        243 -> 105
        244 -> 198
        245 -> 208
        246 -> 90
        247 -> 85
        248 -> 57
        249 -> 200
        250 -> 206
        251 -> 104
        252 -> 27
        253 -> 79
        254 -> 138
        else -> 102
      }
      val mixed = key xor seed
      // The two running keys come from the low and second bytes of key xor seed, minus the table
      // shift and wrapped into 0..255; for example a low byte of 10 with shift 183 gives 10 - 183
      // = -173, then +256 = 83.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate keys, and each key is rotated right by 3 within 8 bits
      // and mixed with the character just produced, so every output character depends on the
      // earlier ones of the same parity.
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
      // Interned and stored in the slot, so a repeated call returns the same instance from the
      // cache check above.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

  /**
   * Session-wide reactive map of balloon models keyed by balloonRdMapId; the entry for this
   * balloon exists only between show and hideAndDispose.
   */
  private val beBalloons = BackendPopupModelHost.getInstance(session).uiModel.beBalloons
  /**
   * Nested in the host's lifetime, so it also ends when the host does; everything subscribed or
   * converted under it is torn down by terminate in hideAndDispose.
   */
  private val lifetimeDefinition = BackendPopupModelHost.getInstance(session).defineNestedLifetime()
  private val lifetime: Lifetime = lifetimeDefinition.lifetime
  private val balloonRdMapId: Int = idCounter.incrementAndGet()

  /**
   * Stays null until show, so the revalidate overloads do nothing before the balloon is shown.
   */
  private var balloonBeModel: BeBalloon? = null
  /**
   * A set, so adding the same listener twice registers it once; copy-on-write iteration keeps
   * firing stable if a listener adds another during a callback.
   */
  private val myPopupListeners: MutableCollection<JBPopupListener> = CopyOnWriteArraySet<JBPopupListener>()
  private var myOnClickListener: ActionListener? = null
  /**
   * Guards against a second show; cleared again by hideAndDispose.
   */
  private var isShown: Boolean = false

  /**
   * Kept so hideAndDispose removes the content from the same container it was added to, even
   * though the project lookup is not repeated.
   */
  private var showingContainer: ShowingContainer? = null

  override fun show(target: RelativePoint?, preferredPosition: Balloon.Position?) {
    // A Static tracker always reports the same point, so the balloon does not follow any
    // component.
    show(PositionTracker.Static(target), preferredPosition)
  }

  /**
   * The pane is dereferenced with !!, so a null pane throws; the balloon is anchored at the pane's
   * top-left corner.
   */
  override fun show(pane: JLayeredPane?) {
    show(RelativePoint(pane!!, Point(0, 0)), Balloon.Position.above)
  }

  override fun showInCenterOf(component: JComponent?) {
    val size = component!!.size
    // Anchors at the component's centre, e.g. a 200x100 component gives the point (100, 50).
    show(RelativePoint(component, Point(size.width / 2, size.height / 2)), Balloon.Position.above)
  }

  /**
   * Returns early without showing for fake progress balloons, notification balloons, a balloon
   * already shown, or a tracked component that is not visible. A null tracker or null component
   * passes the visibility check, since null is not equal to false.
   */
  override fun show(tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val seed = 104404119515600L.toInt()
    logger.trace(decrypt(2054522250 - 56721, -2054522250 + 54272, seed))

    if (settings.content.getClientProperty(InfoAndProgressPanel.FAKE_BALLOON) != null) {
      logger.trace(decrypt(2054522250 - 56722, -2054391180 - 65457, seed))
      return
    }

    if (settings.content.getClientProperty(NotificationsManagerImpl.NOTIFICATION_BALLOON_FLAG) != null) {
      logger.trace(decrypt(2054522250 - 56715, -2054522250 + 51193, seed))
      return
    }

    if (isShown) {
      logger.trace(decrypt(2054522250 - 56716, 2054522250 - 50119, seed))
      return
    }
    if (tracker?.component?.isVisible == false) {
      logger.trace(decrypt(2054522250 - 56717, 2054522250 - 36746, seed))
      return
    }
    // Listeners get beforeShown only after every early return has been passed, so they are never
    // told about a show that did not happen.
    fireBeforeShown()
    isShown = true

    // register the content in the project's showing container while the balloon is shown
    val project = tracker?.component?.let {
        DataManager.getInstance().getDataContext(it).getProject()
    }

    showingContainer = ShowingContainer.getInstance(project)?.apply {
      add(settings.content)
    }

    // The content is converted under this balloon's lifetime, so the bindings of the converted
    // model end when the balloon hides.
    val beBehaviorControl = BeBehaviorControl(settings.content.toBeModel(TrackOptions(session, conversionContext = BeConversionContext.POPUP), lifetime))
    val balloonBeModel = BeBalloon(
      beBehaviorControl,
      settings.toBeModel()
    )

    // The context is set before the entry is put into the map, so the published model already
    // carries its position.
    enrichContext(balloonBeModel, tracker, preferredPosition)

    this.balloonBeModel = balloonBeModel

    // The boolean carried by a hide request becomes the ok flag reported to onClosed.
    balloonBeModel.hideWithResult.advise(lifetime) {
      val lambdaSeed = 85028125825083L.toInt()
      logger.trace { decrypt(658233540 + 13635, 658233540 + 13230, lambdaSeed) + it }
      hideAndDispose(it)
    }

    // Called for changes to every entry in the map, including other balloons' ids; only removal of
    // this balloon's own id hides it.
    beBalloons.adviseAddRemove(lifetime) { addRemove, rdMapId, beBalloonPopup ->
      val lambdaSeed = 17234602098266L.toInt()
      logger.trace {
        decrypt(-1101643350 - 39231, -1101643350 - 30087, lambdaSeed) + addRemove +
        decrypt(-1101643350 - 39232, 1101643350 + 32198, lambdaSeed) + rdMapId
      }
      if (rdMapId == balloonRdMapId && addRemove == AddRemove.Remove) {
        logger.trace { decrypt(-1101643350 - 39229, -1101643350 - 29832, lambdaSeed) + rdMapId }
        hideAndDispose(false)
        return@adviseAddRemove
      }
      logger.trace(decrypt(-1101643350 - 39230, 1101643350 + 24430, lambdaSeed))
    }

    logger.trace {
      decrypt(2054522250 - 56727, 2054522250 - 55069, seed) + balloonRdMapId +
      decrypt(2054522250 - 56728, -2054522250 + 35785, seed)
    }
    // Inserted only after both subscriptions exist, so a removal of this entry is always observed.
    beBalloons[balloonRdMapId] = balloonBeModel

    // After the layout update is requested, the application-wide BalloonListener topic is told the
    // balloon is shown.
    balloonBeModel.updateLayout.fire()
    balloonListener.balloonShown(this)
  }

  /**
   * Looked up on each access rather than cached in a field.
   */
  private val balloonListener
    get() = ApplicationManager.getApplication().messageBus.syncPublisher(BalloonListener.TOPIC)

  /**
   * Leaves the context unset when there is no tracker, when the tracker yields no location, or
   * when an editor has no text control id for this session. A Static tracker has no component of
   * its own, so the component is taken from the point instead.
   */
  private fun enrichContext(beBalloon: BeBalloon, tracker: PositionTracker<Balloon>?, preferredPosition: Balloon.Position?) {
    val point = tracker?.recalculateLocation(this) ?: return
    val position = BeUtil.toBePosition(preferredPosition)
    val originalComponent = if (tracker is PositionTracker.Static<*>) point.originalComponent else tracker.component

    when (originalComponent) {
      is EditorComponentImpl -> {
        // If the generic point lookup already yields an editor context it is used as is; otherwise
        // the context is built from the editor itself.
        val context = BeBackendContextProvider.getPointContext(session, point, null)
        if (context is BePopupPositionEditorContext) {
          beBalloon.context.set(context)
        }
        else {
          val editorImpl = originalComponent.editor
          val textControlId = BackendEditorHost.textControlIdForSession(editorImpl, session) ?: return
          val anchorPopupPosition = editorImpl.getUserData(PopupFactoryImpl.ANCHOR_POPUP_POSITION)
          // Without an anchor stored in the editor's user data the context names only the editor
          // and position; with one, the anchor's visual position is converted to a logical line
          // and column.
          val positionContext = if (anchorPopupPosition == null) {
            BePopupPositionEditorContext(textControlId, position)
          }
          else {
            val logicalPosition = editorImpl.visualToLogicalPosition(anchorPopupPosition)
            BePopupPositionEditorAnchorContext(
              BeEditorAnchor(logicalPosition.line, logicalPosition.column, logicalPosition.leansForward),
              textControlId,
              position
            )
          }
          beBalloon.context.set(positionContext)
        }
      }
      is EditorGutterComponentEx -> {
        // Only EditorImpl-backed gutters are handled; the line comes from the point's y coordinate
        // and the column is always 0.
        val editor = originalComponent.editor as? EditorImpl ?: return
        val textControlId = BackendEditorHost.textControlIdForSession(editor, session) ?: return
        val positionPoint = editor.xyToLogicalPosition(point.originalPoint)
        beBalloon.context.set(BePopupPositionEditorGutterContext(positionPoint.line, 0, textControlId, position))
      }
      else -> {
        // For any other component the preferred position is passed to the lookup, and a null
        // result leaves the context unset.
        val context = BeBackendContextProvider.getPointContext(session, point, null, position)
        if (context != null)
          beBalloon.context.set(context)
      }
    }
  }

  /**
   * Bounds are not applied here and the preferred size is always 0x0; layout changes are only
   * signalled through updateLayout.
   */
  override fun setBounds(bounds: Rectangle?) {
  }

  override fun getPreferredSize(): Dimension {
    return Dimension(0, 0)
  }

  override fun addListener(groupPopupListener: JBPopupListener) {
    myPopupListeners.add(groupPopupListener)
  }

  private fun fireBeforeShown() {
    myPopupListeners.forEach {
      it.beforeShown(LightweightWindowEvent(this))
    }
  }

  /**
   * Each registered listener gets its own event carrying the ok flag.
   */
  private fun fireOnClosed(isOk: Boolean) {
    myPopupListeners.forEach {
      it.onClosed(LightweightWindowEvent(this, isOk))
    }
  }

  /**
   * A plain hide always reports ok = false.
   */
  override fun hide() {
    logger.trace(decrypt(-800051280 - 6867, 800051280 + 4941, 30635201676027L.toInt()))
    hideAndDispose(false)
  }

  override fun hide(ok: Boolean) {
    val seed = 16556639584069L.toInt()
    logger.trace(decrypt(-459400350 + 36350, 459400350 - 37617, seed) + ok +
                 decrypt(-459400350 + 36351, -459400350 + 26572, seed))
    hideAndDispose(ok)
  }

  /**
   * Idempotent: once the lifetime is terminated, later calls return immediately. The order
   * matters. Terminating the lifetime before removing the map entry ends the add/remove
   * subscription, so the removal below does not call back into this method. Disposer.dispose(this)
   * invokes dispose(), which calls back in and stops at the lifetime check.
   */
  private fun hideAndDispose(ok: Boolean) {
    val seed = 50837945716632L.toInt()
    logger.trace(decrypt(-1582145970 - 1195, -1582145970 - 7130, seed) + ok)

    if (lifetimeDefinition.isNotAlive) {
      logger.trace(decrypt(-1582145970 - 1196, 1582145970 + 21365, seed))
      return
    }
    logger.trace(decrypt(-1582145970 - 1197, 1582145970 + 5293, seed))
    isShown = false
    showingContainer?.remove(settings.content)
    logger.trace(decrypt(-1582145970 - 1198, -1582145970 - 1258, seed))
    lifetimeDefinition.terminate()
    fireOnClosed(ok)
    logger.trace(decrypt(-1582145970 - 1191, 1582145970 + 15254, seed) + balloonRdMapId +
                 decrypt(-1582145970 - 1192, -1582145970 - 17654, seed))
    beBalloons.remove(balloonRdMapId)
    Disposer.dispose(this)
  }

  override fun setAnimationEnabled(value: Boolean) {
  }

  /**
   * True from a successful show until hideAndDispose clears it.
   */
  override fun wasFadedIn(): Boolean {
    return isShown
  }

  override fun wasFadedOut(): Boolean {
    // Both report true once the lifetime has terminated, whether through hideAndDispose or through
    // the host lifetime ending.
    return !lifetime.isAlive
  }

  override fun isDisposed(): Boolean {
    return !lifetime.isAlive
  }

  override fun setTitle(title: String?) {
    // Only the settings object changes; the model built in show was produced from the settings at
    // that time.
    settings.title = title
  }

  override fun dispose() {
    hideAndDispose(false)
  }

  override fun revalidate() {
    balloonBeModel?.updateLayout?.fire()
  }

  /**
   * The tracker argument is ignored; only a layout update is requested, as in the no-argument
   * overload.
   */
  override fun revalidate(tracker: PositionTracker<Balloon>) {
    balloonBeModel?.updateLayout?.fire()
  }

  fun setOnClickListener(onClickListener: ActionListener?) {
    myOnClickListener = onClickListener
  }
}
