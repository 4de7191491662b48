// Stand-in for the IDE platform (not the real library): a component a popup shows in its toolbar.
package com.intellij.ui

interface ActiveComponent
