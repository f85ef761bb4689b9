package tech.dorravik.gstalk

/** A phrase to be spoken, and whether it is important. */
data class Spoken(val text: String, val important: Boolean)
