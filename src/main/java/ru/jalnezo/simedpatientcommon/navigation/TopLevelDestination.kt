/*
 * Lists the app's top-level sections. Each pairs the route class used to match the current
 * destination with a drawable icon. MainScreen builds its side menu from these and gives each a
 * label through an exhaustive when, so a new constant also needs a label there. It also drops some
 * entries depending on settings.
 */
package ru.jalnezo.simedpatientcommon.navigation

import androidx.annotation.DrawableRes
import kotlin.reflect.KClass
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.clinics.branches.BranchesRoute
import ru.jalnezo.simedpatientcommon.clinics.clientCard.BarcodeRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.RegulatoryDocsRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.doctors.WorkersRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments.EMRRoute
import ru.jalnezo.simedpatientcommon.clinics.clinicMenu.receptions.receptionRecords.ReceptionRecordsRoute
import ru.jalnezo.simedpatientcommon.clinics.faq.ProblemsMenuRoute
import ru.jalnezo.simedpatientcommon.clinics.service.DoctorsRoute
import ru.jalnezo.simedpatientcommon.mainScreen.MainPageRoute
import ru.jalnezo.simedpatientcommon.notifications.ui.NotificationsRoute
import ru.jalnezo.simedpatientcommon.profile.ProfileRoute
import ru.jalnezo.simedpatientcommon.questionnaires.QuestionnairesRoute
import ru.jalnezo.simedpatientcommon.taxCerts.TaxationRoute

/**
 * Разделы верхнего уровня: маршрут (или граф) раздела для hasRoute и иконка для меню и кнопок.
 */
enum class TopLevelDestination(
    val route: KClass<*>,
    @DrawableRes val iconId: Int,
) {
    /**
     * MAIN is listed in the drawer only when the app is set to use the main screen. Without it,
     * the NavHost starts at BranchesRoute instead.
     */
    MAIN(MainPageRoute::class, R.drawable.logo_small),
    BRANCHES(BranchesRoute::class, R.drawable.ic_nav_branches),
    WORKERS(WorkersRoute::class, R.drawable.ic_no_photo),
    SERVICES(DoctorsRoute::class, R.drawable.ic_default_service_kind),
    BARCODE(BarcodeRoute::class, R.drawable.ic_nav_client_card),
    /**
     * EMR, TAXATION and QUESTIONNAIRES are dropped from the drawer when the matching clinic
     * setting is off, but other code can still navigate to them.
     */
    EMR(EMRRoute::class, R.drawable.ic_file_text),
    RECEPTIONS(ReceptionRecordsRoute::class, R.drawable.ic_read),
    PROFILE(ProfileRoute::class, R.drawable.profile),
    NOTIFICATIONS(NotificationsRoute::class, R.drawable.ic_notif),
    FAQ(ProblemsMenuRoute::class, R.drawable.ic_nav_question),
    TAXATION(TaxationRoute::class, R.drawable.ic_file_pdf),
    QUESTIONNAIRES(QuestionnairesRoute::class, R.drawable.ic_questionary),
    REGUL_DOCS(RegulatoryDocsRoute::class, R.drawable.ic_baseline_info_24),
}
