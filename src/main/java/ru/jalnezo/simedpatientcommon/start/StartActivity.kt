package ru.jalnezo.simedpatientcommon.start

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import kotlinx.coroutines.flow.MutableStateFlow
import ru.jalnezo.simedpatientcommon.DataPathDefault
import ru.jalnezo.simedpatientcommon.R
import ru.jalnezo.simedpatientcommon.SimedApplication
import ru.jalnezo.simedpatientcommon.authorization.accountManager.PhoneLoginActivity
import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager
import ru.jalnezo.simedpatientcommon.core.entities.TokenModel
import java.util.Date

/**
 * Routes startup to phone login, the welcome page or the main activity, then finishes itself.
 */
class StartActivity : AppCompatActivity() {
    var mainActivityExtras: Bundle? = null
        private set
    private val showWelcomePage = MutableStateFlow(false)

    // Флаг для управления отображением системного сплэш-скрина
    @Volatile
    private var showSplashScreen = true

//==============================================================================================================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        // Установка сплэш-скрина
        val splashScreen = installSplashScreen()

        // Определяем, планируется ли использовать анимацию сплэш-скрина
        val useAnimation = DataPathDefault.useSplashScreenAnimation(this)

        // Если анимация НЕ используется, то немедленно включаем условие,
        // которое удержит сплэш-скрин на экране. Мы будем убирать его только
        // после того, как определим, какую страницу показывать (наш Compose или MainActivity).
        if (!useAnimation) {
            // The system splash stays up while this condition returns true; it only comes down
            // once the welcome page is shown or this activity is replaced. When the splash
            // animation is used, no condition is set and the flag has no effect.
            splashScreen.setKeepOnScreenCondition { showSplashScreen }
        }

        // The extras come from the launching intent, for example from a notification. They are
        // read before super.onCreate and forwarded unchanged to whichever activity follows.
        mainActivityExtras = intent.extras
        super.onCreate(savedInstanceState)

        // Включение edge-to-edge
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT))

        // Создаем ComposeView, который будет хостить наш Composable UI
        val composeView = ComposeView(this).apply {
            setContent {
                // Собираем состояние видимости страницы приветствия из StateFlow.
                // Это гарантирует, что UI будет обновляться при каждом изменении showWelcomePage.value.
                val welcome = showWelcomePage.collectAsState().value

                // Основной Column, который заполняет весь экран и задает фон
                Column(
                    modifier = Modifier
                        .background(Color.White)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Вызываем наш Composable для отображения логики старта приложения
                    AppStartPage(
                        showWelcome = welcome, // Управляет видимостью AppWelcomePage
                        showFirstNecessaryFragment = ::showFirstNecessaryFragment,
                        onShowMainActivity = ::showMainActivity,
                        onHideSplashScreen = { showSplashScreen = false }
                    )
                }
            }
        }

        // Устанавливаем ComposeView как содержимое Activity
        setContentView(composeView)
    }

    //==============================================================================================================================================================
    /**
     * Запускает основной activity приложения.
     */
    internal fun showMainActivity() {
        // If the Compose callback already runs on the main thread, runOnUiThread runs the block at
        // once rather than queuing it.
        runOnUiThread {
            launchActivity(getMainActivityClass(), mainActivityExtras)
        }
    }

    //==============================================================================================================================================================

    /**
     * Показывает необходимую страницу (приветствия, логина или основную активность).
     */
    internal fun showFirstNecessaryFragment() {
        // Registration is checked only for the clinic id read from XML. A user registered
        // elsewhere still goes to phone login.
        val clinicId = DataPathDefault.clinicIdLoadFromXml(this)
        val appDataManager = ApplicationDataManager.getInstance(this)
        val database = appDataManager.database

        val user = database.currentUser
        // The && short-circuits, so PatientId is never read when there is no current user.
        val isRegistered = user != null && database.isRegisteredInClinic(clinicId, user.PatientId)

        if (!isRegistered) {
            // Если не зарегистрирован или нет текущего пользователя, показываем активность входа по телефону
            runOnUiThread {
                launchActivity(PhoneLoginActivity::class.java, mainActivityExtras)
            }
            // The early return leaves showWelcomePage false. The login activity therefore gets
            // isWelcomeShown=false and the splash fade-out.
            return // Выходим, PhoneLoginActivity откроется, StartActivity завершится
        }

        // --- Логика показа AppWelcomePage ---
        if (needToShowWelcome()) {
            // Если нужно показать WelcomePage, то:
            // 1. Убираем системный сплэш, так как WelcomePage уже будет видна
            showSplashScreen = false
            // 2. Устанавливаем showWelcomePage в true
            showWelcomePage.value = true
        } else {
            // Если приветствие НЕ нужно показывать, то сразу запускаем MainActivity
            showMainActivity()
        }
    }

    //==============================================================================================================================================================

    /**
     * Получает класс основной активности приложения.
     */
    fun getMainActivityClass(): Class<*> {
        // This throws ClassCastException if the application class is not SimedApplication.
        val app = application as SimedApplication
        return app.mainActivityClass
    }

    //==============================================================================================================================================================

    /**
     * Проверяет, прошло ли достаточно времени с момента последнего запуска, чтобы показать приветствие.
     */
    private fun needToShowWelcome(): Boolean {
        val sharedPref = this.getSharedPreferences(TokenModel.SharedPreferencesName, Context.MODE_PRIVATE)

        // Получаем время последнего запуска; если его нет, оно будет 0
        val lastInitTime = sharedPref.getLong(ARG_APP_START_TIME, 0L)

        // Рассчитываем разницу во времени (текущее время минус сохраненное lastInitTime)
        val appStartTime = Date()
        val currentTime = appStartTime.time
        // With no saved time, lastInitTime is 0 and diff is the full epoch time in milliseconds,
        // far above 300000, so the welcome page shows on first launch. Example: a value saved 4
        // minutes ago gives 240000, which is not above 300000, so the welcome page is skipped.
        val diff: Long = currentTime - lastInitTime


        // Показываем приветствие, если разница во времени больше WELCOME_TIMEOUT_MS
        // или если это первый запуск (lastInitTime был 0, и diff будет большим)
        return diff > WELCOME_TIMEOUT_MS
    }

    //==============================================================================================================================================================
    // --- Вспомогательный метод для запуска активностей ---
    private fun launchActivity(activityClass: Class<*>, extras: Bundle?) {
        val intent = Intent(this, activityClass).apply {
            extras?.let { putExtras(it) }
            // Передаем флаг, показывали ли мы уже приветствие
            putExtra(ARG_WELCOME_SHOWN, showWelcomePage.value)
        }
        startActivity(intent)
        finish() // Завершаем StartActivity после запуска следующей активности

        // Добавляем анимацию перехода, только если WelcomeScreen не был показан
        if (!showWelcomePage.value && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // overridePendingTransition must run right after startActivity/finish to apply to this
            // transition. It is skipped from API 34 on, where this call is deprecated, and also
            // when the welcome page already covered the splash.
            overridePendingTransition(0, R.anim.splash_fade_out)
        }
    }

    companion object {
        // Константы
        // Количество миллисекунд до перенаправления с экрана загрузки в режиме auto на приветствие или сразу в основное приложение
        const val SPLASH_SCREEN_TIMEOUT_MS: Long = 3000

        // Таймаут показа экрана приветствия
        const val WELCOME_TIMEOUT_MS: Int = 5 * 60 * 1000 // 5min

        // Имена аргументов для интента
        const val ARG_WELCOME_SHOWN: String = "isWelcomeShown"
        /**
         * The value is epoch milliseconds, stored in the TokenModel.SharedPreferencesName
         * preferences. It is read only in needToShowWelcome.
         */
        const val ARG_APP_START_TIME: String = "app_start_time" // Время последнего запуска приложения

        // Имена аргументов, которые надо передать в MainActivity при запуске
        const val ARG_CLINIC_ID: String = "clinic_id" // Идентификатор клиники
        const val ARG_DOC_ID: String = "DOC_ID" // Идентификатор документа
        const val ARG_CLIENT_CARD: String = "clientCard" // Карта клиента
        const val ARG_TARGET_TYPE: String = "target_type" // Тип цели
        const val ARG_TARGET_ID: String = "target_id" // Идентификатор цели

        const val ARG_NOTIFICATION_ID: String = "notificationId" // Идентификатор push-уведомления
        const val ARG_NOTIFICATION_TYPE: String = "notificationType" // Тип push-уведомления
        const val ARG_NOTIFICATION_LOCAL_ID: String = "notificationLocalId" // Идентификатор локального push-уведомления
    }
}
