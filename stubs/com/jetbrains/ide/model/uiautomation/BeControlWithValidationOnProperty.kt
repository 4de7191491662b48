// Stand-in for the generated UI automation protocol model (not the real library): controls that show a validation state.
package com.jetbrains.ide.model.uiautomation

import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList

enum class ValidationStates {
  validationPassed,
  validationWarning,
  validationError
}

enum class ValidationStyle {
  Border,
  InnerBorder
}

data class ValidationResult(val state: ValidationStates)

/**
 * Unlike the generated model, validation results and styles set here stay local and reach no
 * client.
 */
open class BeControlWithValidationOnProperty : BeControl() {
  val validationResult = Property<ValidationResult?>(null)
  val validationStyle = Property(ValidationStyle.Border)
}

class BeTextBox(initial: String) : BeControlWithValidationOnProperty() {
  val text = Property(initial)
}

class BeComboBox(val placeholder: String) : BeControlWithValidationOnProperty() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)

  override fun children(): List<BeControl> = values
}

class BeEditorComboBox(val editor: BeControl) : BeControlWithValidationOnProperty() {
  val values = ViewableList<BeControl>()
  val selectedIndex = Property(-1)

  override fun children(): List<BeControl> = listOf(editor) + values
}
