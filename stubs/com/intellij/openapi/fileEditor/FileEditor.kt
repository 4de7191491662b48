// Stand-in for the IDE platform (not the real library): an editor of a file.
package com.intellij.openapi.fileEditor

interface FileEditor
