/*
 * Grades connection quality in three steps, declared from worst to best.
 */
package com.belvavan.backyapp.ui

enum class ConnectionQualityLevel {
    Poor,
    Fair,
    Good
}
