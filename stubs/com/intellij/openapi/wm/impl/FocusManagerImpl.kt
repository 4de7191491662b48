// Stand-in for the IDE platform (not the real library): the focus requests log.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.diagnostic.Logger

class FocusManagerImpl {
  companion object {
    @JvmField
    val FOCUS_REQUESTS_LOG: Logger = Logger.getInstance("#" + FocusManagerImpl::class.java.name + ".focusRequests")
  }
}
