// Stand-in for the IDE platform (not the real library): a file with its path and text.
package com.intellij.openapi.vfs

class VirtualFile(val path: String, val text: String)
