package ru.jalnezo.simedpatientcommon.core.entities

/**
 * Информация о шаге диалога
 * @property stepNumber Номер шага
 * @property questionText Вопрос диалога
 * @property leftButtonText Текст левой кнопки
 * @property middleButtonText Текст средней кнопки
 * @property rightButtonText Текст правой кнопки
 * @property leftButtonActionText Текст выполняемого действия, сопровождаемый нажатием левой кнопки (например, подтвеждение GUID пациента)
 * @property middleButtonActionText Текст выполняемого действия, сопровождаемый нажатием средней кнопки (например, подтвеждение GUID пациента)
 * @property rightButtonActionText Текст выполняемого действия, сопровождаемый нажатием правой кнопки (например, подтвеждение GUID пациента)
 * @property leftButtonNextStep Номер следующего шага, осуществляемое при нажатии на левую кнопку
 * @property middleButtonNextStep Номер следующего шага, осуществляемое при нажатии на среднюю кнопку
 * @property rightButtonNextStep Номер следующего шага, осуществляемое при нажатии на правую кнопку
 * @property lastStep Признак последнего шага диалога
 * @property allowUserInput Признак того, что пользователю нужно ввести данные
 * @property userInputFieldPlaceholder Подсказка в поле ввода (плейсхолдер)
 */
data class DialogStep (
    var stepNumber: Int = 0,
    var questionText: String? = null,
    var leftButtonText: String? = null,
    var middleButtonText: String? = null,
    var rightButtonText: String? = null,
    var leftButtonActionText: String? = null,
    var middleButtonActionText: String? = null,
    var rightButtonActionText: String? = null,
    var leftButtonNextStep: Int = 0,
    var middleButtonNextStep: Int = 0,
    var rightButtonNextStep: Int = 0,
    var lastStep: Boolean = false,
    var allowUserInput: Boolean = false,
    var userInputFieldPlaceholder: String? = null
)
