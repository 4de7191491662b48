package com.jetbrains.rdserver.ui.popup

import java.awt.Window

// Stands for the client's popup window on the host: the target of the events the client forwards.
internal class BackendPopupWindow(owner: Window?) : Window(owner)
