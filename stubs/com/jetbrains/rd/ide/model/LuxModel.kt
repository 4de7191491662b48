// Stand-in for the generated protocol model (not the real library): draw operations of a Lux window sent to the client.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal
import java.awt.Rectangle

class LxDrawOperations(val windowId: Int, val regions: List<Rectangle>)

class LuxModel {
  val drawOperations: Signal<LxDrawOperations> = Signal()
}

val IProtocol.luxModel: LuxModel
  get() = getOrCreateExtension(LuxModel::class) { LuxModel() }
