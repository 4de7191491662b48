// Stand-in for the IDE platform (not the real library): a completion lookup: its items, where it starts and the prefix typed.
package com.intellij.codeInsight.lookup.impl

import com.intellij.codeInsight.lookup.LookupElement

class LookupImpl(val items: List<LookupElement>, val lookupStart: Int, val prefix: String)
