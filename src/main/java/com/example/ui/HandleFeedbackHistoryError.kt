/*
 * Logs a feedback-history failure, then emits an empty list so collectors still receive a result.
 */
package com.example.ui

import android.util.Log
import com.example.data.FeedbackEntity
import kotlinx.coroutines.flow.FlowCollector

suspend fun FlowCollector<List<FeedbackEntity>>.handleFeedbackHistoryError(e: Throwable) {
    Log.e("RadioViewModel", "Error fetching feedback from DB", e)
    emit(emptyList())
}
