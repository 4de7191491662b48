// Stand-in for the IDE platform (not the real library): a toolbar of actions.
package com.intellij.openapi.actionSystem

interface ActionToolbar
