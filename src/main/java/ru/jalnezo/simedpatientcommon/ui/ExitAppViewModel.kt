package ru.jalnezo.simedpatientcommon.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow

class ExitAppViewModel(application: Application): AndroidViewModel(application) {
    /**
     * Максимальный интервал нажатий для выхода (в милисекундах)
     */
    private val timeoutMs: Int = 2000
    /**
     * Время последнего нажатия назад
     */
    private val backPressedTime = MutableStateFlow(0L)
    /**
     * Проверка на выход
     */
    fun checkExit(): Boolean {
        val time = Date().time
        // The initial 0 makes the first press never exit. Presses at 10000 and 11500 ms differ by
        // 1500 < 2000, so the second one exits.
        val exit = (time - backPressedTime.value) < timeoutMs
        // Stored on every press, so each press starts a new 2-second window.
        backPressedTime.value = time
        return exit
    }
}
