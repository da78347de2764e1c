/*
 * A titled list of live channels that together form one home section.
 */
package com.personal.auroraiptv.data.models

data class HomeSection(val title: String, val channels: List<LiveChannel>)
