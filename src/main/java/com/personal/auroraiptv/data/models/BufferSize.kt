/*
 * Fixed buffer sizes, where each entry carries its capacity in megabytes.
 */
package com.personal.auroraiptv.data.models

enum class BufferSize(val megabytes: Int) { MB2(2), MB4(4), MB8(8), MB16(16) }
