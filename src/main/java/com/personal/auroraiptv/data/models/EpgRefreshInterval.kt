/*
 * EPG refresh intervals, where each entry gives its period in whole hours.
 */
package com.personal.auroraiptv.data.models

enum class EpgRefreshInterval(val hours: Int) { H6(6), H12(12), H24(24), H48(48) }
