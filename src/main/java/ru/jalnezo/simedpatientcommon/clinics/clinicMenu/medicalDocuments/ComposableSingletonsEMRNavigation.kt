/*
 * Builds a nested navigation graph with a list screen, a search screen, a record screen at
 * record/{id} and a document viewer. View models are scoped to the hosting activity, so their
 * state outlives this graph. EMR data reloads when the active user changes, on each resume after
 * the first, and when a broadcast arrives; the receiver is registered on resume and unregistered
 * on pause. A pending initial item id is held until the loaded records contain it, and then the
 * graph navigates to that record once.
 */
package ru.jalnezo.simedpatientcommon.clinics.clinicMenu.medicalDocuments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import ru.jalnezo.simedpatientcommon.core.models.DocumentViewModel
import ru.jalnezo.simedpatientcommon.core.models.UserDataViewModel
import ru.jalnezo.simedpatientcommon.ui.ExitAppBackHandler

internal object ComposableSingletonsEMRNavigation {
  /**
   * * Экран открытия документа
   */
  internal val documentDestination: @Composable() AnimatedContentScope.(NavBackStackEntry) -> Unit =
      @Composable {
    // Takes no arguments from the back stack entry. Whatever it shows must come from state outside
    // this route.
    PdfViewer()
  }

  internal val emrDestination: @Composable() AnimatedContentScope.(NavBackStackEntry) -> Unit =
      @Composable {
    // Requires a ComponentActivity host, since the cast fails otherwise. The activity then serves
    // as the ViewModelStoreOwner for the three viewModel calls below.
    val context = LocalActivity.current as ComponentActivity
    // Created inside this destination, so this NavHost keeps its own back stack, separate from any
    // outer navigation.
    val navController = rememberNavController()
    val userModel: UserDataViewModel = viewModel(context)
    val emrModel: EMRViewModel = viewModel(context)
    val docModel: DocumentViewModel = viewModel(context)
    val currentUser = userModel.activeUser.collectAsState()
    // Set when a download starts and passed to the record page. It stays set until the next
    // download replaces it.
    var savingDocGuid: String? by remember {
      mutableStateOf(null)
    }
    var isInitialRender by remember {
      mutableStateOf(true)
    }
    // Remembered so that the instance unregistered on pause is the one registered on resume. A
    // fresh instance would make unregisterReceiver throw IllegalArgumentException. It reads the
    // active user only when a broadcast arrives, and does nothing if there is no user.
    val updatesReceiver = remember { object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      currentUser.value?.let { emrModel.loadEMRData(it) }
    }

  } }
    ExitAppBackHandler()
    LifecycleEventEffect(Lifecycle.Event.ON_PAUSE) {
      context.unregisterReceiver(updatesReceiver)
    }

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
      // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action to the receiver.
      ContextCompat.registerReceiver(context,
          updatesReceiver,
          IntentFilter("ru.jalnezo.reception_record_documents"),
          ContextCompat.RECEIVER_NOT_EXPORTED)
      // The first resume needs no reload: the LaunchedEffect below loads the data
      if(isInitialRender) {
        isInitialRender = false
      } else {
        currentUser.value?.let { emrModel.loadEMRData(it) }
      }
    }

    // Keyed on the user value, so the first emission and every user switch reload the data. A null
    // user loads nothing.
    LaunchedEffect(currentUser.value) {
      currentUser.value?.let { emrModel.loadEMRData(it) }
    }
    // Keyed on Unit, so types load once each time this destination enters composition.
    LaunchedEffect(Unit) {
      emrModel.getEMRTypes()
    }
    // A visit asked for (e.g. by a notification) opens once the visits are loaded.
    val initialItemId by emrModel.initialItemId.collectAsState()
    val records by emrModel.emrRecords.collectAsState()
    // Reruns whenever the id or the records change. For example, with an id of A and records still
    // null, it does nothing. Once records containing A arrive, it clears the id first, so later
    // record updates cannot navigate again, and then opens record/A.
    LaunchedEffect(initialItemId, records) {
      val id = initialItemId ?: return@LaunchedEffect
      if (records?.any { it.internetEntryGUID == id } == true) {
        emrModel.setInitialItemId(null)
        navController.navigate("record/$id")
      }
    }
    // Shared by the list and search screens, and ignored while no user is active.
    val onRequestMedicalData: (String) -> Unit = { id ->
      currentUser.value?.let { emrModel.loadEMRDocs(context, it, id) }
    }
    NavHost(
        modifier = Modifier.background(Color.White),
        navController = navController,
        startDestination = "list"
    ) {
      /**
       * * Экран списка ЭМК
       */
      composable("list") {
        EMRListPage(
            onOpenRecord = { id -> navController.navigate("record/$id") },
            onRequestMedicalData = onRequestMedicalData,
            onSearch = { navController.navigate("search") }
        )
      }
      /**
       * * Поиск по ЭМК
       */
      composable("search") {
        EMRSearchPage(
            onRequestMedicalData = onRequestMedicalData,
            onNavigateToRecord = { navController.navigate("record/${it.internetEntryGUID}") },
            onNavigateBack = { navController.popBackStack() }
        )
      }
      /**
       * * Экран одной записи
       */
      composable(
          route = "record/{id}",
          enterTransition = {
            slideInHorizontally(
                initialOffsetX = { it / 2 }
            ) + fadeIn()

          },
          exitTransition = {
            slideOutHorizontally() + fadeOut()
          },
          popEnterTransition = {
            slideInHorizontally() + fadeIn()
          },
          popExitTransition = {
            slideOutHorizontally(
                targetOffsetX = { it / 2 }
            ) + fadeOut()
          }
      ) {
        // The id segment of record/{id}. Every navigate call in this graph builds it from an
        // internetEntryGUID.
        val recordId: String = it.arguments?.getString("id")!!
        // Opening a document stores it in the view model before navigating, so the viewer finds it
        // ready.
        EMRRecordPage(recordId, savingDocGuid,
            onOpenDocument = { document, userId->
              docModel.openDocument(document, userId)
              navController.navigate("document")
            },
            onDownloadDocument = { document, userId ->
              docModel.saveFile(document, userId, context)
              savingDocGuid = document.documentGUID
            }
        )
      }
      /**
       * * Экран открытия документа
       */
      composable("document", content = documentDestination)
    }
  }}
