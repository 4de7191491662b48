// Stand-in for the IDE platform (not the real library): the IDE's general settings.
package com.intellij.ide

class GeneralSettings {
  var isSyncOnFrameActivation: Boolean = true

  companion object {
    private val instance = GeneralSettings()

    @JvmStatic
    fun getInstance(): GeneralSettings = instance
  }
}
