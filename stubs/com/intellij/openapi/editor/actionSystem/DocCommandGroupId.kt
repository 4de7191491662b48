// Stand-in for the IDE platform (not the real library): the group id of commands on one document.
package com.intellij.openapi.editor.actionSystem

import com.intellij.openapi.editor.Document

class DocCommandGroupId(val document: Document, val groupId: Any?)
