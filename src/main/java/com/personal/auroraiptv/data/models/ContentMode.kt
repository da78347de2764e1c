/*
 * Content modes, each pairing its enum constant with a human-readable label string.
 */
package com.personal.auroraiptv.data.models

enum class ContentMode(val label: String) { TvGuide("TV Guide"), Movies("Movies"), Tv("TV") }
