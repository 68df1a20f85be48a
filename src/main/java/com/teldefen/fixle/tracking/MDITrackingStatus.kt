/*
 * Lists the three states each tracking update reports.
 */
package com.teldefen.fixle.tracking

enum class MDITrackingStatus { IDLE, TRACKING, LOST }
