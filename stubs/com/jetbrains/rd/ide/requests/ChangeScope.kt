// Stand-in for the split-mode platform helpers (not the real library): the scope of changes one client request makes, collected for the next patch.
package com.jetbrains.rd.ide.requests

import com.jetbrains.rd.ide.model.RdPatchItem

class ChangeScope {
  internal val items = ArrayList<RdPatchItem>()

  fun pushChange(item: RdPatchItem) {
    synchronized(items) { items.add(item) }
  }
}
