// Stand-in for the IDE platform (not the real library): the client property that marks a notification's balloon.
package com.intellij.notification.impl

object NotificationsManagerImpl {
  @JvmField
  val NOTIFICATION_BALLOON_FLAG: Any = Any()
}
