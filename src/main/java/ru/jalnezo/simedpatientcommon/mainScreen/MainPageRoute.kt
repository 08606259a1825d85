package ru.jalnezo.simedpatientcommon.mainScreen

import kotlinx.serialization.Serializable

/**
 * Главная страница: стартовый маршрут основного NavHost.
 */
@Serializable
object MainPageRoute
