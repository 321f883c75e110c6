/*
 * Recall outcome that reviewCard maps to a mastery change.
 */
package com.galravia.memflow.data

enum class ReviewAction {
    FORGET,
    ALMOST,
    REMEMBER,
}
