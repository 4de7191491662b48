// Stand-in for the generated protocol model (not the real library): a file offered for transfer, by name and id.
package com.jetbrains.rd.ide.model

import java.util.UUID

data class FileTransmissionRequest(val name: String, val uuid: UUID)
