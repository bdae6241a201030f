package cl.teldarix.erp.velnevex

import kotlin.random.Random
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

// Builds a new pending Transbank terminal from the dialog fields and hands it to onSave.
private fun onSaveTransbankTerminal(
  onSave: (ErpPaymentTerminal) -> Unit,
  label: String,
  port: String,
  baudRate: String,
  commerceCode: String,
  terminalId: String
) {
  // The id is "pt-" plus a number from 100000 to 999998 (the upper bound is exclusive), so it
  // always has six digits.
  val terminal = ErpPaymentTerminal(
    id = "pt-${Random.nextInt(100000, 999999)}",
    provider = "transbank",
    label = label.trim().ifBlank { "Transbank POS" },
    enabled = true,
    sortOrder = 0,
    activationStatus = "PENDING",
    configJson = buildJsonObject {
      put("connectionMode", JsonPrimitive("android_native"))
      // The port is always written, even when blank.
      put("port", JsonPrimitive(port.trim()))
      // The baud rate is stored as a string, and blank input becomes "115200".
      put("baudRate", JsonPrimitive(baudRate.trim().ifBlank { "115200" }))
      // Optional fields are only stored when filled in.
      if (commerceCode.isNotBlank()) {
        put("commerceCode", JsonPrimitive(commerceCode.trim()))
      }
      if (terminalId.isNotBlank()) {
        put("terminalId", JsonPrimitive(terminalId.trim()))
      }
    }
  )
  onSave(terminal)
}
