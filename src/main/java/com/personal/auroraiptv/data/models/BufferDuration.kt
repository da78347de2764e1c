/*
 * Fixed buffer durations, where each entry carries its length in whole seconds.
 */
package com.personal.auroraiptv.data.models

enum class BufferDuration(val seconds: Int) { S5(5), S10(10), S15(15), S30(30) }
