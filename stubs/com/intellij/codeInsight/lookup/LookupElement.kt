// Stand-in for the IDE platform (not the real library): one item of a completion lookup.
package com.intellij.codeInsight.lookup

class LookupElement(val lookupString: String)
