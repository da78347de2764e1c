/*
 * Enumerates channel count choices, each holding its limit; All holds null instead.
 */
package com.personal.auroraiptv.data.models

enum class MaxChannels(val limit: Int?) {
    C50(50), C80(80), C150(150), All(null)
}
