package ru.jalnezo.simedpatientcommon.start

import kotlinx.serialization.Serializable

// Destinations of the start NavHost in AppStartPage

/** Splash screen, the start destination. */
@Serializable
object AppStartRoute

/** AppInitFailedPage, shown when the clinics could not be loaded. */
@Serializable
object AppStartErrorRoute

/** WelcomePage. */
@Serializable
object WelcomeRoute

/** PasswordPage, when the stored token is refused. */
@Serializable
object PasswordRoute
