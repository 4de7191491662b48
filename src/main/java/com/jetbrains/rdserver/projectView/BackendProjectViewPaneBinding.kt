/*
 * Mirrors a backend tree model as RdProjectViewNodeModel objects that the client sees through the
 * pane model. Tree model events become steps in an unbounded channel. One coroutine started by
 * bind runs those steps in order. Two maps tie the sides together: clientNodes finds the client
 * node of a backend node, and nodesById finds the backend node for an id the client sends back.
 * toModel fills both maps and forget empties them.
 */
package com.jetbrains.rdserver.projectView

import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.RdProjectViewNodeModel
import com.jetbrains.rd.ide.model.RdProjectViewPaneModel
import com.jetbrains.rd.ide.model.projectViewModel
import com.jetbrains.rdserver.core.protocol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.event.TreeModelEvent
import javax.swing.event.TreeModelListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeModel

// Keeps the client's copy of a project view pane's tree in step with the backend tree: each change of the tree
// model becomes one step, and the steps run one after another in the binding's scope.
class BackendProjectViewPaneBinding(private val session: ClientProjectSession, val paneId: String, private val tree: TreeModel) {
  /**
   * One entry of a tree event: the child's index under the event's parent, and the child node.
   */
  class ChildInfo(val index: Int, val node: Any)

  val model = RdProjectViewPaneModel(paneId)
  /**
   * Unlimited capacity, so trySend from a listener never fails for lack of room.
   */
  private val steps = Channel<suspend () -> Unit>(Channel.UNLIMITED)
  /**
   * Keyed by identity, so backend nodes that are equal but distinct each keep their own client
   * node.
   */
  private val clientNodes = IdentityHashMap<Any, RdProjectViewNodeModel>()
  /**
   * A concurrent map, unlike clientNodes; getNodes uses it to map client ids back to backend
   * nodes.
   */
  private val nodesById = ConcurrentHashMap<Int, Any>()
  /**
   * The first id is 1 because incrementAndGet runs before use; ids are not reused within a
   * binding.
   */
  private val nextId = AtomicInteger()

  /**
   * Each callback reads the parent, its leaf flag and the child infos at event time and queues a
   * step. The step runs later on the binding's coroutine.
   */
  private val listener = object : TreeModelListener {
    override fun treeNodesChanged(e: TreeModelEvent) {
      steps.trySend(treeNodesChanged(e.treePath.lastPathComponent, tree.isLeaf(e.treePath.lastPathComponent), childInfos(e)))
    }

    override fun treeNodesInserted(e: TreeModelEvent) {
      steps.trySend(treeNodesInserted(e.treePath.lastPathComponent, tree.isLeaf(e.treePath.lastPathComponent), childInfos(e)))
    }

    override fun treeNodesRemoved(e: TreeModelEvent) {
      steps.trySend(treeNodesRemoved(e.treePath.lastPathComponent, tree.isLeaf(e.treePath.lastPathComponent), childInfos(e)))
    }

    override fun treeStructureChanged(e: TreeModelEvent) {
      // A structure change can come without a path; the whole tree is then synced again from the
      // root.
      steps.trySend(treeStructureChanged(e.treePath?.lastPathComponent ?: tree.root))
    }
  }

  // Sends the pane to the client and follows the tree until the scope ends.
  fun bind(scope: CoroutineScope) {
    BackendProjectViewPanes.getInstance(session).bindings[paneId] = this
    session.appSession.protocol.projectViewModel.panes.add(model)
    // The listener is added before the initial full sync is queued, so a change made between the
    // two lands in the queue after that sync.
    tree.addTreeModelListener(listener)
    steps.trySend(treeStructureChanged(tree.root))
    // The single consumer: steps run one at a time in queue order, for as long as the scope lasts.
    scope.launch { for (step in steps) step() }
    // The registry entry is removed only while it still maps to this binding, so a newer binding
    // for the same pane id stays.
    scope.coroutineContext.job.invokeOnCompletion {
      tree.removeTreeModelListener(listener)
      BackendProjectViewPanes.getInstance(session).bindings.remove(paneId, this)
    }
  }

  // The backend nodes (the user objects of plain tree nodes) the client knows by these ids.
  fun getNodes(ids: List<Int>): List<Any> = ids.mapNotNull { nodesById[it] }.map { (it as? DefaultMutableTreeNode)?.userObject ?: it }

  /**
   * With no child indices, the event refers to the parent node itself. Otherwise each listed child
   * the client knows gets its text and leaf flag refreshed. Nodes unknown to the client are
   * ignored.
   */
  internal fun treeNodesChangedBackground(node: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    val parent = clientNodes[node] ?: return
    // A null node has no client node and returned above, so node!! holds here.
    if (children.isEmpty()) update(parent, node!!, isLeaf)
    for (child in children) clientNodes[child.node]?.let { update(it, child.node, tree.isLeaf(child.node)) }
  }

  internal fun treeNodesInsertedBackground(node: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    val parent = clientNodes[node] ?: return
    // The parent's leaf flag is refreshed, since a former leaf may have gained children.
    parent.isLeaf.value = isLeaf
    // Rising index order lets each index refer to the list as earlier insertions left it, e.g. new
    // children at 3 and 1 go in as 1, then 3. A child already known is skipped, so a repeated
    // event adds no duplicate.
    for (child in children.sortedBy { it.index }) if (child.node !in clientNodes) parent.children.add(child.index, toModel(child.node))
  }

  internal fun treeNodesRemovedBackground(node: Any?, isLeaf: Boolean, children: List<ChildInfo>) {
    val parent = clientNodes[node] ?: return
    parent.isLeaf.value = isLeaf
    // Removed children are matched by identity, not by index; forget also drops their whole
    // subtree from both maps.
    for (child in children) clientNodes[child.node]?.let { parent.children.remove(it); forget(it) }
  }

  // A node the client knows gets its children anew; any other node becomes the root of the client's copy.
  suspend fun startSyncingSuspending(root: Any) {
    coroutineScope(waitTreeModelReady())
    val known = clientNodes[root]
    if (known == null) {
      // The old root's subtree is forgotten first, so its ids no longer resolve in getNodes.
      model.root.value?.let(::forget)
      model.root.value = toModel(root)
      return
    }
    update(known, root, tree.isLeaf(root))
    // Removing children from the end and forgetting each one clears the old subtree from both maps
    // before the children are rebuilt; the root keeps its id.
    while (known.children.isNotEmpty()) forget(known.children.removeAt(known.children.size - 1))
    for (i in 0 until tree.getChildCount(root)) known.children.add(toModel(tree.getChild(root, i)))
  }

  /**
   * Null child indices, as in a whole-structure event, give an empty list. The index and child
   * arrays are paired by position.
   */
  private fun childInfos(e: TreeModelEvent): List<ChildInfo> =
    (e.childIndices ?: IntArray(0)).indices.map { ChildInfo(e.childIndices[it], e.children[it]) }

  private fun update(clientNode: RdProjectViewNodeModel, node: Any, isLeaf: Boolean) {
    clientNode.text.value = node.toString()
    clientNode.isLeaf.value = isLeaf
  }

  private fun toModel(node: Any): RdProjectViewNodeModel {
    // Ids go to the parent first, then depth-first to the children in order, e.g. a root with two
    // leaves after id 4 gets 5, 6 and 7.
    val clientNode = RdProjectViewNodeModel(nextId.incrementAndGet(), node.toString(), tree.isLeaf(node))
    clientNodes[node] = clientNode
    nodesById[clientNode.id] = node
    // Builds the whole subtree at once, so the client receives every descendant, not just one
    // level.
    for (i in 0 until tree.getChildCount(node)) clientNode.children.add(toModel(tree.getChild(node, i)))
    return clientNode
  }

  private fun forget(clientNode: RdProjectViewNodeModel) {
    // Removal is driven by the id map: the backend node found by id is dropped from clientNodes,
    // then the children are forgotten the same way.
    nodesById.remove(clientNode.id)?.let { clientNodes.remove(it) }
    clientNode.children.forEach(::forget)
  }
}
