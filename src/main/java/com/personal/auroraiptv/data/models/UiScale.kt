/*
 * Enumerates three interface scale levels, ordered Compact, Normal, Large by ordinal.
 */
package com.personal.auroraiptv.data.models

enum class UiScale { Compact, Normal, Large }
