// Stand-in for the generated protocol model (not the real library): the patches a client receives.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.util.reactive.Signal

class PatchEngineModel {
  val patches: Signal<RdPatch> = Signal()
}

val IProtocol.patchEngineModel: PatchEngineModel
  get() = getOrCreateExtension(PatchEngineModel::class) { PatchEngineModel() }
