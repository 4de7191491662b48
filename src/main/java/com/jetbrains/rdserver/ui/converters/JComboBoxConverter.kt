/*
 * Turns a Swing combo box into a UI-automation model control and keeps the two in step. An
 * editable box becomes a BeEditorComboBox that wraps its converted editor component, while a
 * read-only box goes through the combobox DSL. In both cases every list item is drawn by the box's
 * own cell renderer and converted to a BeControl. Selection changes on the model side are written
 * back to the Swing box between the optional beforeModelChange and afterModelChange hooks. A named
 * property sets the validation state, a client property can add an empty border, and a list data
 * listener can rebuild the read-only items for the lifetime.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {

    private companion object {
        /**
         * Applied in turn by character position, cycling every seven characters.
         */
        private val charMasks = intArrayOf(83, 105, 49, 123, 124, 96, 63)

        /**
         * Indexed by the low byte of a stored string's first character to get the base offset for
         * both running keys.
         */
        private val keyTable = intArrayOf(
            225, 215, 31, 168, 21, 214, 37, 117, 226, 86, 44, 219, 68, 250, 39, 56,
            97, 10, 91, 79, 92, 209, 40, 127, 18, 57, 199, 61, 255, 188, 207, 249,
            100, 244, 38, 95, 193, 28, 155, 243, 108, 192, 124, 72, 204, 76, 160, 55,
            136, 32, 75, 139, 98, 123, 229, 12, 134, 191, 36, 125, 201, 89, 7, 49,
            254, 151, 187, 186, 6, 173, 88, 196, 203, 224, 163, 41, 248, 247, 22, 54,
            115, 69, 71, 144, 42, 135, 180, 223, 181, 1, 62, 221, 33, 137, 67, 64,
            231, 120, 8, 101, 90, 176, 87, 59, 27, 66, 130, 58, 149, 159, 200, 109,
            153, 189, 245, 235, 167, 3, 162, 126, 157, 228, 253, 190, 116, 240, 138, 25,
            80, 143, 175, 140, 220, 107, 4, 93, 183, 166, 17, 113, 128, 230, 197, 141,
            212, 51, 239, 82, 13, 0, 210, 74, 169, 178, 233, 251, 236, 30, 238, 81,
            2, 105, 234, 85, 184, 84, 9, 104, 77, 216, 205, 174, 111, 232, 16, 96,
            14, 119, 208, 34, 5, 170, 26, 50, 65, 145, 83, 148, 185, 45, 222, 35,
            78, 15, 106, 182, 99, 194, 11, 252, 195, 161, 118, 132, 202, 165, 114, 179,
            171, 156, 102, 246, 60, 147, 158, 133, 217, 152, 150, 63, 198, 48, 154, 43,
            47, 112, 172, 19, 164, 103, 146, 122, 121, 53, 213, 52, 227, 237, 73, 131,
            242, 20, 206, 218, 23, 241, 211, 24, 70, 46, 177, 94, 129, 29, 110, 142
        )

        private val encryptedStrings: Array<String?>
        /**
         * Cache of eleven slots, filled on first lookup of each slot.
         */
        private val decryptedStrings: Array<String?>

        // Splits the packed data into length-prefixed chunks and unmasks each one.
        init {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 9
            // Starts at -1 because the loop increments position before each read, which steps over
            // the length character in front of each later chunk.
            var position = -1
            var key = 67
            var lastPart = false
            while (true) {
                if (data.isEmpty()) break
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    // Each character is XORed with the segment key combined with the mask for its
                    // position.
                    chars[j] = (chars[j].code xor (key xor charMasks[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                position += chunkLength
                // While data remains, the character at position gives the length of the next
                // chunk.
                if (position < length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                // The first segment is used up, so the second segment starts with its own key and
                // first chunk length; lastPart stops the loop after this second segment.
                data = ""
                length = data.length
                chunkLength = 2
                position = -1
                key = 9
                lastPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(11)
        }

        // Decrypts a stored string on first use and caches the result.
        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // The slot is the low 16 bits of id, key and a fixed constant XORed together; it must
            // fall inside the eleven entries or the array access throws.
            val slot = (id xor key xor 0xffffb0e7.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                // With no stored string the method returns early and caches nothing, so later
                // calls for that slot repeat the lookup.
                val chars = encryptedStrings[slot]?.toCharArray() ?: return ""
                val base = keyTable[chars[0].code and 0xff]
                val mixed = seed xor key
                // The low byte of seed xor key, minus the table base, wrapped into 0..255, keys
                // even positions.
                var evenKey = (mixed and 0xff) - base
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The second byte, found the same way, keys odd positions.
                var oddKey = ((mixed and 0xffff) ushr 8) - base
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // Rotates the 8-bit key right by three and mixes in the character just
                        // produced, so each output depends on earlier ones of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    } else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interned and cached, so repeat calls for a slot return the same instance.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }

    /**
     * Walks model indices from 0 to size-1 in order and passes both item and index to the
     * converter; an empty model yields an empty list.
     */
    private fun <R> convertItems(
        component: JComboBox<T>,
        itemConverter: (T, Int) -> R
    ): List<R> {
        val listModel = component.model
        val values = mutableListOf<R>()
        for (i in 0 until listModel.size) {
            val item = listModel.getElementAt(i)
            values.add(itemConverter.invoke(item, i))
        }

        return values
    }

    override fun convert(
        component: JComboBox<T>,
        trackOptions: TrackOptions,
        lifetime: Lifetime
    ): BeControl {
        // Both branches return BeControlWithValidationOnProperty, so the enabled flag and
        // validation handling below apply the same way to either kind.
        val control: BeControlWithValidationOnProperty = if (!component.isEditable) {
            getNonEditable(component, lifetime, trackOptions)
        } else {
            getEditable(component, lifetime, trackOptions)
        }

        control.enabled.set(component.isEnabled)

        with(ComponentPropertiesTrackerUtil) {
            component.trackComponentDefaultProperties(trackOptions, control, lifetime)
            // Two specific property values map to error and warning, and null maps to passed; any
            // other value leaves validationResult as it was.
            component.trackComponentNamedProperty(decryptString(-212130404, 212112955, 212112760), trackOptions, lifetime) {
                if (it == decryptString(341760509, 341765745, -341743331)) {
                    control.validationResult.set(ValidationResult(ValidationStates.validationError))
                } else if (it == decryptString(341760498, 341749664, -341743331)) {
                    control.validationResult.set(ValidationResult(ValidationStates.validationWarning))
                } else if (it == null) {
                    control.validationResult.set(ValidationResult(ValidationStates.validationPassed))
                }
            }
        }

        // Only a client property equal to true adds the empty border; null or any other value
        // returns the control as is.
        if (component.getClientProperty(decryptString(-212130405, 212139100, 212112760)) == true) {
            return control.withBorder(BeEmptyBorder())
        }

        return control
    }

    private fun getEditable(
        component: JComboBox<T>,
        lifetime: Lifetime,
        trackOptions: TrackOptions
    ): BeEditorComboBox {
        // Each item is drawn as neither selected nor focused into a throwaway JList, then
        // converted with new TrackOptions that keep only the session.
        val values = convertItems(component) { item, index ->
            val cellRendererComponent = component.renderer.getListCellRendererComponent(
                JList<T>(),
                item,
                index,
                false,
                false
            )
            // A renderer that returns null makes the !! throw here.
            cellRendererComponent!!.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
        }

        // Unlike the items, the editor component is converted with the caller's full trackOptions.
        val editorControl = component.editor.editorComponent.toBeModel(trackOptions, lifetime)
        val control = BeEditorComboBox(editorControl)

        control.values.addAll(values)
        control.validationStyle.set(ValidationStyle.Border)

        // A model-side index change is pushed into the Swing box, and each hook is skipped when it
        // is null.
        control.selectedIndex.change.advise(lifetime) {
            trackOptions.beforeModelChange?.invoke()
            component.selectedIndex = it
            trackOptions.afterModelChange?.invoke()
        }

        return control
    }

    private fun getNonEditable(
        component: JComboBox<T>,
        lifetime: Lifetime,
        trackOptions: TrackOptions
    ): BeComboBox {

        // Kept mutable so the list listener can replace its contents in place, which keeps the
        // indexOf lookup in the selection callback in line with the current items.
        val values: MutableList<BeControl> = convertItems(component) { item, index ->
            val cellRendererComponent = component.renderer.getListCellRendererComponent(
                JList<T>(),
                item,
                index,
                false,
                false
            )
            cellRendererComponent!!.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
        }.toMutableList()

        // Falls back in order: the item at selectedIndex, then the first item, then a rendering of
        // a null item at index 0. For example, an empty model with selectedIndex -1 misses both
        // list lookups and ends with the null rendering.
        val selectedValue = values.getOrNull(component.selectedIndex) ?: values.firstOrNull() ?: component.renderer.getListCellRendererComponent(JList<T>(), null, 0, false, false).toBeModel(trackOptions, lifetime)

        val combo = combobox(lifetime, values, selectedValue, "", {
            if (trackOptions.modelChangeTrack) {
                trackOptions.beforeModelChange?.invoke()
                // Writes to the box from modelChangeComponentProvider when it supplies a
                // JComboBox, otherwise to this component.
                val modelComponent = (trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*>) ?: component
                // The position is found by indexOf in the current values, which gives -1 when the
                // chosen control is not among them.
                modelComponent.selectedIndex = values.indexOf(it)
                trackOptions.afterModelChange?.invoke()
            }
        }, { it })
        // The listener is only registered when component changes are tracked.
        if (trackOptions.componentChangeTrack){
            val dataListener = object : ListDataListener {
                override fun intervalAdded(e: ListDataEvent?) {
                    reloadValues(e)
                }

                override fun contentsChanged(e: ListDataEvent?) {
                    reloadValues(e)
                }

                override fun intervalRemoved(e: ListDataEvent?) {
                    reloadValues(e)
                }

                // Every event rebuilds the whole list whatever its range, and the combo values and
                // the local values are both replaced so they stay equal.
                private fun reloadValues(event: ListDataEvent?) {
                    combo.values.clear()
                    val newValues = convertItems(component) { item, index ->
                        val cellRendererComponent = component.renderer.getListCellRendererComponent(
                            JList<T>(),
                            item,
                            index,
                            false,
                            false
                        )
                        cellRendererComponent!!.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
                    }
                    combo.values.addAll(newValues)
                    values.clear()
                    values.addAll(newValues)
                }
            }

            // Adds the listener only while the lifetime is alive and removes it when that lifetime
            // terminates.
            lifetime.bracketIfAlive({ component.model.addListDataListener(dataListener) }, { component.model.removeListDataListener(dataListener) })
        }
        return combo
    }
}
