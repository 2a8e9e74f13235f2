/*
 * A closed set of print failures, each with a fixed numeric code. The codes do not follow
 * declaration order.
 */
package com.dalledor.apps.iform.core.zebraprinting

sealed class ZebraPrintError(val code: Int) {
  class MissingQuantity : ZebraPrintError(1)
  class InvalidQuantity : ZebraPrintError(5)
  class MissingZpl : ZebraPrintError(2)
  class MissingDefaultPrinter : ZebraPrintError(3)
  class ConnectionError : ZebraPrintError(4)
}
