/*
 * Chooses which buttons ErrorDialog shows: one ok, or ok plus cancel.
 */
package com.britetia.marhaba.utilities.dialog

enum class DialogType {
  singleOk,
  okCancel
}
