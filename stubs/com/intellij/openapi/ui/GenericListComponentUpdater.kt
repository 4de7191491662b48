// Stand-in for the IDE platform (not the real library): replaces a list's items while it is shown.
package com.intellij.openapi.ui

interface GenericListComponentUpdater<T>
