package ru.jalnezo.simedpatientcommon.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventTimeoutCancellationException
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.coroutineScope

/**
 * Обработка нажатий `onTap / onLongPress(start / end)`
 *
 * @param onTap Будет вызвано если в течении `longPressTimeout` произошло отпускание или отмена нажатия
 * @param onLongPress Будет вызвано если в течении `longPressTimeout` не произошло событие `onUp`
 * @param onLongPressEnd Вызывается когда удержанное нажатие пришло к завершению (long->up)
 */
public suspend fun PointerInputScope.detectPressGestures(onTap: ((Offset) -> Unit)? = null, onLongPress: ((Offset) -> Unit)? = null, onLongPressEnd: (() -> Unit)? = null): Unit = coroutineScope {
    awaitEachGesture {
        // Consuming the down keeps other pointer handlers from reacting to the same press.
        val down = this.awaitFirstDown().apply {
            consume()
        }

        //Timeout если null - далеко в будушщее
        val longPressTimeout = if (onLongPress != null) this.viewConfiguration.longPressTimeoutMillis else Long.MAX_VALUE / 2
        var inLongPress = false

        // Timeout expiry throws PointerEventTimeoutCancellationException; that, not a return
        // value, marks the long press.
        try {
            //Ждем отпускания или отмены в пределах `longPressTimeout`
            withTimeout(longPressTimeout) { waitForUpOrCancellation() }?.consume()

        }
        catch (_: PointerEventTimeoutCancellationException) {
            //Передаем место long нажатия
            inLongPress = true
            onLongPress?.invoke(down.position)

            //Ожидаем, пока все указатели не будут отпущены
            do {
                val event = this@awaitEachGesture.awaitPointerEvent()
                // Every change is consumed while held so nothing else reacts to the long press.
                event.changes.forEach { it.consume() }
            }
            while (event.changes.any { it.pressed })
        }

        // A cancelled press (null from waitForUpOrCancellation) also lands here and reports onTap.
        if (inLongPress) {
            //Больше не нажато, отдаем `onLongPressEnd`
            onLongPressEnd?.invoke()
        }
        else {
            //Считаем что это был `onTap`, передаем место нажатия
            onTap?.invoke(down.position)
        }
    }
}
