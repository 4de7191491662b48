// Stand-in for the IDE platform (not the real library): where an action runs in split mode.
package com.intellij.openapi.actionSystem.remoting

enum class ActionRemoteBehavior {
  FrontendOnly
}

interface ActionRemoteBehaviorSpecification {
  val behavior: ActionRemoteBehavior
}

interface ActionWithMergeId {
  fun getMergeId(): String
}
