/*
 * One parsed image entry: source column, output file name, target pixel size.
 */
package com.dalledor.apps.iform.core.zebraprinting

data class ZebraImageInfo(
  val columnName: String,
  val imageFileName: String,
  val width: Int,
  val height: Int
)
