/*
 * Models a PIN check outcome: a bare Success object, or Error carrying a message.
 */
package com.personal.auroraiptv.data.models

sealed class PinValidationResult {
    object Success : PinValidationResult()
    data class Error(val message: String) : PinValidationResult()
}
