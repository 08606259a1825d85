/*
 * Holds the speciality field placeholder as one shared composable lambda, drawn with
 * PlaceholderText and reused wherever it is needed.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.ui.PlaceholderText

internal object ComposableSingletonsWorkersListPage {
    // Подсказка в поле выбора специальности
    val specialityPlaceholder: @Composable () -> Unit = {
        PlaceholderText("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0441\u043f\u0435\u0446\u0438\u0430\u043b\u044c\u043d\u043e\u0441\u0442\u044c")
    }
}
