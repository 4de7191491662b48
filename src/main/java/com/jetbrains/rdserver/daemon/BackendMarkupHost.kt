/*
 * A per-app-session registry of markup contributors under two kinds of key: a document and project
 * pair, and an editor. addContributors creates both entries, each only if it is absent. The
 * getters return null until addContributors has run for a matching editor.
 */
package com.jetbrains.rdserver.daemon

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

class BackendMarkupHost {
  /**
   * The keys are typed Any so that Pair keys and Editor keys share one map.
   */
  private val contributors = ConcurrentHashMap<Any, BackendMarkupContributor>()

  fun addContributors(editor: Editor, project: Project) {
    // Pair keys compare by value, so another editor on the same document and project reuses this
    // contributor.
    contributors.getOrPut(editor.document to project) { BackendMarkupContributor() }
    contributors.getOrPut(editor) { BackendMarkupContributor() }
  }

  fun getContributor(document: Document, project: Project): BackendMarkupContributor? = contributors[document to project]

  fun getContributor(editor: Editor): BackendMarkupContributor? = contributors[editor]

  companion object {
    fun getInstance(session: ClientAppSession): BackendMarkupHost = session.getService(BackendMarkupHost::class.java)
  }
}

class BackendMarkupContributor {
  @Volatile
  var recoveries: Int = 0
    private set

  fun recoverMarkupState() {
    recoveries++
  }
}
