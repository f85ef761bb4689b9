/*
 * Six ARGB color values that together make up one UI theme.
 */
package tech.dorravik.gstalk

data class Palette(
    val background: Int,
    val surface: Int,
    val text: Int,
    val muted: Int,
    val accent: Int,
    val selection: Int,
)
