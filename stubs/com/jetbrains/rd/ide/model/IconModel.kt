// Stand-in for the generated protocol model (not the real library): the icon model, the same one the UI automation model sends.
package com.jetbrains.rd.ide.model

typealias IconModel = com.jetbrains.ide.model.uiautomation.IconModel
