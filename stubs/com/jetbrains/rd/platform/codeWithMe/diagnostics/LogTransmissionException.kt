// Stand-in for the split-mode platform helpers (not the real library): a client's logs could not be had.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

class LogTransmissionException(message: String) : Exception(message)
