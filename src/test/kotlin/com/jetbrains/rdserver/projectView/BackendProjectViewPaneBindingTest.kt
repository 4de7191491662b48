/*
 * Checks that a pane binding mirrors a Swing tree model into the client's project view model. The
 * tests edit the tree through DefaultTreeModel calls and wait until the client's copy, rendered as
 * name[children], matches. The binding runs in a coroutine scope limited to one thread. Cancelling
 * that scope ends the binding and removes it from the session's registry.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.rd.ide.model.projectViewModel
import example.EditorsProjectViewJobs.render
import example.EditorsProjectViewJobs.waitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import testHost.TestHost
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class BackendProjectViewPaneBindingTest {
  private val client = TestHost.connect()
  private val session = client.openProject(TestHost.project)
  /**
   * Parallelism 1 runs the binding's steps, and any block launched here, one at a time.
   */
  private val scope = CoroutineScope(Dispatchers.Default.limitedParallelism(1))
  private val root = DefaultMutableTreeNode("root")
  private val tree = DefaultTreeModel(root)
  private val binding = BackendProjectViewPaneBinding(session, "Pane", tree)

  @AfterEach
  fun cleanUp() {
    scope.cancel()
    client.disconnect()
  }

  /**
   * Polls until the client's copy renders as expected, then asserts the same equality.
   */
  private fun synced(expected: String) {
    waitUntil { render(binding.model.root.value) == expected }
    assertEquals(expected, render(binding.model.root.value))
  }

  @Test
  fun `changes, insertions, removals and structure changes reach the client's copy`() {
    val a = DefaultMutableTreeNode("a").apply { add(DefaultMutableTreeNode("a1")) }
    // The node is added before bind, so a1 reaches the client only through the first full sync.
    root.add(a)
    binding.bind(scope)
    assertSame(binding.model, client.protocol.projectViewModel.panes.single())
    synced("root[a[a1]]")
    a.userObject = "A"
    tree.nodeChanged(a)
    tree.insertNodeInto(DefaultMutableTreeNode("b"), root, 0)
    tree.removeNodeFromParent(a.getChildAt(0) as DefaultMutableTreeNode)
    // a2 and a3 are added without events, and only nodeStructureChanged(a) makes them seen.
    a.add(DefaultMutableTreeNode("a2"))
    a.add(DefaultMutableTreeNode("a3"))
    tree.nodeStructureChanged(a)
    synced("root[b, A[a2, a3]]")
    // b sits at index 0, so children[1] is A, and its children's ids resolve back to a2 and a3.
    val ids = binding.model.root.value!!.children[1].children.map { it.id }
    assertEquals(listOf("a2", "a3"), binding.getNodes(ids))
    root.userObject = "top"
    tree.nodeChanged(root)
    synced("top[b, A[a2, a3]]")
  }

  @Test
  fun `a new root is synced anew, its old nodes forgotten, and the binding stops with its scope`() {
    binding.bind(scope)
    synced("root")
    val oldId = binding.model.root.value!!.id
    tree.setRoot(DefaultMutableTreeNode("other").apply { add(DefaultMutableTreeNode("x")) })
    synced("other[x]")
    // Ids from the replaced root resolve to nothing.
    assertEquals(emptyList<Any>(), binding.getNodes(listOf(oldId)))
    scope.cancel()
    waitUntil { BackendProjectViewPanes.getInstance(session).bindings.isEmpty() }
    assertNull(BackendProjectViewPanes.getInstance(session).bindings["Pane"])
    // After the scope ends, tree changes no longer reach the copy, which is checked after 50 ms.
    tree.insertNodeInto(DefaultMutableTreeNode("late"), tree.root as DefaultMutableTreeNode, 0)
    Thread.sleep(50)
    assertEquals("other[x]", render(binding.model.root.value))
  }

  @Test
  fun `changes queued before their steps run give a copy equal to the backend tree`() {
    binding.bind(scope)
    synced("root")
    // The whole block runs on the one thread before the binding's queued steps. Those steps
    // therefore see a tree already past the events they handle, and b1 is added and removed before
    // any of them runs.
    scope.launch {
      val a = DefaultMutableTreeNode("a")
      tree.insertNodeInto(a, root, 0)
      tree.insertNodeInto(DefaultMutableTreeNode("a1"), a, 0)
      val b = DefaultMutableTreeNode("b").apply { add(DefaultMutableTreeNode("b1")) }
      tree.insertNodeInto(b, root, 1)
      tree.removeNodeFromParent(b.firstChild as DefaultMutableTreeNode)
    }
    synced("root[a[a1], b]")
  }
}
