// Stand-in for the generated protocol model (not the real library): the client's requests about actions and the backend's action registry.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.util.reactive.Signal

data class PresentationModel(val text: String?, val isVisible: Boolean, val isEnabled: Boolean)

data class ActionRegistrationModel(val id: String, val isGroup: Boolean, val presentation: PresentationModel?)

data class ActionIdAndPresentationModel(val id: String, val presentation: PresentationModel)

data class GroupIdAndChildrenModel(val id: String, val children: List<ActionRegistrationModel>)

data class ActionTimestampSetModel(val timestamps: List<Any>)

data class AsyncActionUpdateRequest(val actionId: String, val timestamps: ActionTimestampSetModel?)

data class AsyncActionRearrangeRequest(val id: String, val actionIds: List<String>, val timestamps: ActionTimestampSetModel?)

data class AsyncActionGroupExpandResponse(
  val presentations: List<ActionIdAndPresentationModel>,
  val children: List<GroupIdAndChildrenModel>,
  val inlineActions: List<GroupIdAndChildrenModel>,
)

/**
 * In this stub registerActions and the four calls stay local: a request is answered only by a
 * handler set on the same object, unlike the generated rd model, which sends it to the other side.
 */
class AsyncActionsModel {
  val registerActions: Signal<List<ActionRegistrationModel>> = Signal()
  val update: RdCall<AsyncActionUpdateRequest, PresentationModel> = RdCall()
  val expand: RdCall<AsyncActionUpdateRequest, AsyncActionGroupExpandResponse> = RdCall()
  val children: RdCall<AsyncActionUpdateRequest, List<ActionRegistrationModel>> = RdCall()
  val rearrange: RdCall<AsyncActionRearrangeRequest, AsyncActionGroupExpandResponse> = RdCall()
}

val IProtocol.asyncActionsModel: AsyncActionsModel
  get() = getOrCreateExtension(AsyncActionsModel::class) { AsyncActionsModel() }
