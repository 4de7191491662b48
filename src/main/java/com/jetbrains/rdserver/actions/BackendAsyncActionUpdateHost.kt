/*
 * Collects the presentations and child lists cached by a suspending action update session and
 * turns them into protocol models keyed by action ids. Groups that have cached children but no
 * cached presentation get one computed afterwards, concurrently. When a target group is given, the
 * result is checked against it and any gaps are logged as errors. Text constants come from a fixed
 * 17-slot table that is filled once and decoded per slot on first request.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.EmptyAction
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSession
import com.intellij.openapi.actionSystem.impl.SuspendingUpdateSessionInternal
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.actionSystem.remoting.ActionWithMergeId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.Key
import com.jetbrains.rd.actions.DynamicActionsIdHolder
import com.jetbrains.rd.actions.toModel
import com.jetbrains.rd.ide.model.ActionIdAndPresentationModel
import com.jetbrains.rd.ide.model.GroupIdAndChildrenModel

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Strings are stored packed and masked; they are unpacked once and decoded lazily on first use.
private val encodedStrings: Array<String?> = unpackStrings()

/**
 * Memo of decoded strings, one per slot of encodedStrings; it is filled only by decodeString.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(17)

private val LOG: Logger = Logger.getInstance(BackendAsyncActionHost::class.java)

/**
 * The key's name string is resolved through decodeString when this top-level value is initialised.
 */
internal val CompositeIdWrapperGroupKey: Key<List<AnAction>> =
  Key.create(decodeString(2123420217, -2123403913, 43037743846088L.toInt()))

/**
 * Returns presentations, children per group id and inline actions per id, in that order.
 * Separators, empty actions, composite wrappers and FrontendOnly actions are skipped.
 */
suspend fun dumpUpdateSessionCaches(
  updateSession: SuspendingUpdateSession,
  session: ClientAppSession,
  converter: BackendActionConverter,
  options: BackendActionConverter.Options,
  targetGroup: ActionGroup?
): Triple<List<ActionIdAndPresentationModel>, List<GroupIdAndChildrenModel>, List<GroupIdAndChildrenModel>> {
  val dynamicIdsHolder = session.getServiceAsync(DynamicActionsIdHolder::class.java)
  // Records the ids that already have a presentation, so that the concurrent pass below computes
  // only the missing ones.
  val presentationSet: HashSet<String> = HashSet()
  // Maps each group id to its action, for presentationEx and for the target-group check.
  val childrenMap = HashMap<String, AnAction>()
  val presentationResult: ArrayList<ActionIdAndPresentationModel> = ArrayList()
  val childrenResult: ArrayList<GroupIdAndChildrenModel> = ArrayList()
  val inlineActions: ArrayList<GroupIdAndChildrenModel> = ArrayList()

  (updateSession as SuspendingUpdateSessionInternal).visitCaches { action, key, value ->
    val seed = 130877808252458L.toInt()
    if (action is Separator) {
      return@visitCaches
    }
    if (action is EmptyAction) return@visitCaches
    if (action is CompositeIdWrapperGroup) return@visitCaches
    if ((action as? ActionRemoteBehaviorSpecification)?.behavior == ActionRemoteBehavior.FrontendOnly) return@visitCaches

    // Id lookup tries the provider, then the merge id, and finally the dynamic holder, which
    // creates an id if there is none, so every visited action gets an id.
    val id = BackendActionIdProvider.getId(action, session) ?: (action as? ActionWithMergeId)?.getMergeId()
    ?: dynamicIdsHolder.getOrCreateId(action)

    // Only two cache keys are handled: one whose value is a Presentation and one whose value is a
    // child list. Entries under any other key are ignored.
    when (key) {
      decodeString(-1564813601, 1564818676, seed) -> {
        val presentation = value as Presentation
        val protocolPresentation = presentation.toModel(action)
        presentationResult.add(ActionIdAndPresentationModel(id, protocolPresentation))
        presentationSet.add(id)
        // Without inline actions, the entry stops here; its presentation has already been
        // recorded.
        val list = presentation.getClientProperty(ActionUtil.INLINE_ACTIONS) ?: return@visitCaches
        // Inline actions the converter returns no model for are dropped.
        val registrationModels = list.mapNotNull {
          converter.createModel(it, options)
        }
        inlineActions.add(GroupIdAndChildrenModel(id, registrationModels))
      }
      decodeString(-1564813608, -1564833123, seed) -> {
        @Suppress("UNCHECKED_CAST")
        val children = value as List<AnAction>
        // Children that are FrontendOnly are removed before conversion, the same rule applied to
        // top-level actions.
        val childrenModels =
          children
            .filter { (it as? ActionRemoteBehaviorSpecification)?.behavior != ActionRemoteBehavior.FrontendOnly }
            .mapNotNull { converter.createModel(it, options) }
        childrenResult.add(GroupIdAndChildrenModel(id, childrenModels))
        // If the same id is visited twice, the map keeps the later action while childrenResult
        // holds both entries.
        childrenMap[id] = action
      }
    }
  }

  // coroutineScope returns only after every async job finishes. Computed presentations are
  // appended after the cached ones, in childrenResult order. The !! holds because each
  // childrenResult id was put into childrenMap in the same branch.
  coroutineScope {
    childrenResult.filterNot { presentationSet.contains(it.id) }.map {
      async {
        val action = childrenMap[it.id]!!
        ActionIdAndPresentationModel(it.id, updateSession.presentationEx(action).toModel(action))
      }
    }.awaitAll().toCollection(presentationResult)
  }

  if (targetGroup != null) checkResultForTargetGroup(targetGroup, session, presentationResult, childrenResult, childrenMap)
  return Triple(presentationResult, childrenResult, inlineActions)
}

/**
 * With no results at all, logs the group class and id; otherwise logs the group ids that have no
 * cached children.
 */
private fun checkResultForTargetGroup(targetGroup: ActionGroup, session: ClientAppSession, presentations: List<ActionIdAndPresentationModel>, children: List<GroupIdAndChildrenModel>, childrenMap: HashMap<String, AnAction>) {
  val seed = 89945987338475L.toInt()
  if (presentations.isEmpty() && children.isEmpty()) {
    // A composite wrapper's own id is preferred in the message over the provider id.
    val customId = (targetGroup as? CompositeIdWrapperGroup)?.getId()
    LOG.error("${decodeString(-782233578, -782224572, seed)}${targetGroup.javaClass.name}${decodeString(-782233583, 782234129, seed)}${customId ?: BackendActionIdProvider.getId(targetGroup, session)}")
  }
  else {
    // A composite wrapper is checked through its wrapped actions; any other group is checked
    // alone.
    val singleGroup = (targetGroup as? CompositeIdWrapperGroup)?.getActions() ?: listOf(targetGroup)
    val notUpdated = singleGroup
      .asSequence()
      .filterIsInstance<ActionGroup>()
      .mapNotNull { BackendActionIdProvider.getId(it, session) }
      .mapNotNull { id -> id.takeIf { childrenMap[id] == null } }
      .joinToString(decodeString(-782233581, -782231472, seed))
    if (notUpdated.isNotEmpty()) {
      LOG.error(decodeString(-782233582, 782222241, seed) + notUpdated)
    }
  }
}

/**
 * The second block is written starting at the slot count returned by the first, so the two blocks
 * fill consecutive slots.
 */
private fun unpackStrings(): Array<String?> {
  val strings = arrayOfNulls<String>(17)
  val count = unpackBlock("", 87, 67, strings, 0)
  unpackBlock("", 26, 102, strings, count)
  return strings
}

// Each block is a sequence of chunks; every chunk after the first is preceded by a char holding its length.
private fun unpackBlock(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
  // Returns the index after the last slot written, so the caller can continue from there.
  var count = start
  var length = firstLength
  var position = 0
  while (true) {
    if (packed.isEmpty()) return count
    val chars = packed.substring(position, position + length).toCharArray()
    for (i in chars.indices) {
      // Each char is XORed with the key combined with a position mask that repeats every 7 chars.
      chars[i] = (chars[i].code xor (key xor blockMask(i))).toChar()
    }
    target[count++] = String(chars).intern()
    position += length
    // Past the end, stop; otherwise the char at position gives the next chunk's length and is
    // skipped.
    if (position >= packed.length) return count
    length = packed[position].code
    position++
  }
}

/**
 * Index 8 gives 8 % 7 = 1, so the mask is 109.
 */
private fun blockMask(index: Int): Int = when (index % 7) {
  0 -> 10; 1 -> 109; 2 -> 71; 3 -> 97; 4 -> 20; 5 -> 14
  else -> 60
}

/**
 * Resolves a slot from index and seed, returns the memoized string if present, and returns "" for
 * an empty slot.
 */
private fun decodeString(index: Int, keys: Int, seed: Int): String {
  val slot = (index xor seed xor 0xffffc0fe.toInt()) and 0xffff
  decodedStrings[slot]?.let { return it }
  val chars = encodedStrings[slot]?.toCharArray() ?: return ""
  // The offset comes from the low byte of the first char, mapped through the substitution table.
  val offset = substitution(chars[0].code and 0xff)
  val mixed = keys xor seed
  // Even positions use the low byte of keys xor seed, and odd positions use the next byte, each
  // reduced by the offset.
  var evenKey = (mixed and 0xff) - offset
  // Wraps into 0..255; for example, 5 - 20 = -15 becomes 241.
  if (evenKey < 0) evenKey += 256
  var oddKey = ((mixed and 0xffff) ushr 8) - offset
  if (oddKey < 0) oddKey += 256
  for (i in chars.indices) {
    if (i % 2 == 0) {
      chars[i] = (chars[i].code xor evenKey).toChar()
      // Rotates the 8-bit key right by 3 and mixes in the decoded char. For example, 0x81 rotates
      // to 0x30, so each char depends on the previous char of the same parity.
      evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
    }
    else {
      chars[i] = (chars[i].code xor oddKey).toChar()
      oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
    }
  }
  val decoded = String(chars).intern()
  // Later calls for this slot return the stored string whatever keys and seed they pass.
  decodedStrings[slot] = decoded
  return decoded
}

/**
 * Fixed byte permutation; the caller masks its input to 0..255, so the else branch covers only
 * 255.
 */
private fun substitution(value: Int): Int = when (value) {
  0 -> 14; 1 -> 92; 2 -> 231; 3 -> 202; 4 -> 158; 5 -> 74; 6 -> 205; 7 -> 182
  8 -> 145; 9 -> 146; 10 -> 240; 11 -> 67; 12 -> 184; 13 -> 252; 14 -> 132; 15 -> 254
  16 -> 223; 17 -> 131; 18 -> 91; 19 -> 114; 20 -> 226; 21 -> 185; 22 -> 159; 23 -> 189
  24 -> 198; 25 -> 129; 26 -> 232; 27 -> 21; 28 -> 191; 29 -> 138; 30 -> 47; 31 -> 153
  32 -> 237; 33 -> 122; 34 -> 35; 35 -> 148; 36 -> 255; 37 -> 88; 38 -> 51; 39 -> 173
  40 -> 224; 41 -> 128; 42 -> 97; 43 -> 215; 44 -> 28; 45 -> 166; 46 -> 26; 47 -> 195
  48 -> 222; 49 -> 15; 50 -> 176; 51 -> 8; 52 -> 117; 53 -> 175; 54 -> 186; 55 -> 42
  56 -> 106; 57 -> 203; 58 -> 180; 59 -> 98; 60 -> 115; 61 -> 77; 62 -> 253; 63 -> 37
  64 -> 251; 65 -> 201; 66 -> 212; 67 -> 71; 68 -> 194; 69 -> 65; 70 -> 61; 71 -> 40
  72 -> 69; 73 -> 196; 74 -> 39; 75 -> 137; 76 -> 11; 77 -> 178; 78 -> 75; 79 -> 120
  80 -> 161; 81 -> 239; 82 -> 244; 83 -> 72; 84 -> 141; 85 -> 246; 86 -> 105; 87 -> 86
  88 -> 93; 89 -> 221; 90 -> 56; 91 -> 68; 92 -> 183; 93 -> 250; 94 -> 30; 95 -> 5
  96 -> 140; 97 -> 3; 98 -> 33; 99 -> 168; 100 -> 109; 101 -> 53; 102 -> 172; 103 -> 157
  104 -> 116; 105 -> 95; 106 -> 134; 107 -> 63; 108 -> 7; 109 -> 142; 110 -> 12; 111 -> 167
  112 -> 31; 113 -> 210; 114 -> 60; 115 -> 121; 116 -> 104; 117 -> 139; 118 -> 208; 119 -> 55
  120 -> 101; 121 -> 108; 122 -> 89; 123 -> 25; 124 -> 27; 125 -> 179; 126 -> 66; 127 -> 171
  128 -> 151; 129 -> 219; 130 -> 50; 131 -> 207; 132 -> 96; 133 -> 113; 134 -> 247; 135 -> 164
  136 -> 209; 137 -> 82; 138 -> 110; 139 -> 90; 140 -> 46; 141 -> 43; 142 -> 162; 143 -> 238
  144 -> 58; 145 -> 206; 146 -> 9; 147 -> 6; 148 -> 112; 149 -> 249; 150 -> 149; 151 -> 1
  152 -> 170; 153 -> 187; 154 -> 155; 155 -> 13; 156 -> 242; 157 -> 45; 158 -> 34; 159 -> 2
  160 -> 154; 161 -> 217; 162 -> 64; 163 -> 79; 164 -> 136; 165 -> 48; 166 -> 49; 167 -> 169
  168 -> 135; 169 -> 213; 170 -> 181; 171 -> 80; 172 -> 156; 173 -> 150; 174 -> 4; 175 -> 119
  176 -> 124; 177 -> 234; 178 -> 163; 179 -> 24; 180 -> 23; 181 -> 76; 182 -> 214; 183 -> 218
  184 -> 188; 185 -> 10; 186 -> 245; 187 -> 78; 188 -> 190; 189 -> 193; 190 -> 38; 191 -> 177
  192 -> 102; 193 -> 204; 194 -> 85; 195 -> 236; 196 -> 81; 197 -> 229; 198 -> 18; 199 -> 70
  200 -> 243; 201 -> 84; 202 -> 235; 203 -> 160; 204 -> 127; 205 -> 103; 206 -> 62; 207 -> 130
  208 -> 230; 209 -> 147; 210 -> 241; 211 -> 17; 212 -> 100; 213 -> 20; 214 -> 54; 215 -> 199
  216 -> 19; 217 -> 123; 218 -> 32; 219 -> 22; 220 -> 118; 221 -> 36; 222 -> 52; 223 -> 225
  224 -> 133; 225 -> 220; 226 -> 197; 227 -> 0; 228 -> 73; 229 -> 200; 230 -> 144; 231 -> 94
  232 -> 126; 233 -> 111; 234 -> 228; 235 -> 211; 236 -> 125; 237 -> 107; 238 -> 227; 239 -> 16
  240 -> 83; 241 -> 233; 242 -> 248; 243 -> 29; 244 -> 174; 245 -> 57; 246 -> 87; 247 -> 59
  248 -> 216; 249 -> 41; 250 -> 99; 251 -> 44; 252 -> 143; 253 -> 152; 254 -> 165
  else -> 192
}
