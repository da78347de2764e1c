/*
 * Fixed card corner radii in dp, where None maps to 0 for square corners.
 */
package com.personal.auroraiptv.data.models

enum class CardCornerRadius(val dp: Int) { None(0), Small(6), Medium(12), Large(20) }
