package ru.jalnezo.simedpatientcommon.clinics.clientCard

/**
 * Where BonusExpireInfo is shown: on the client card page, or on the main page's card pager.
 */
enum class BonusExpireInfoFormat {
    ClientCard,
    MainScreen
}
