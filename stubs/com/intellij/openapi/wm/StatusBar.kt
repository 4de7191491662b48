// Stand-in for the IDE platform (not the real library): the status bar of a frame.
package com.intellij.openapi.wm

interface StatusBar
