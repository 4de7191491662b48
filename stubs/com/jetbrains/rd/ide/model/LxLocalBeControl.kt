// Stand-in for the generated protocol model (not the real library): a control the client shows itself in a Lux window.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl

class LxLocalBeControl(val control: BeControl)
