/*
 * Lists the possible outcomes of an enter attempt, separating password cases from other failures.
 */
package tech.dorravik.gstalk

enum class EnterResult {
    OK,
    NEED_PASSWORD,
    WRONG_PASSWORD,
    FAILED,
}
