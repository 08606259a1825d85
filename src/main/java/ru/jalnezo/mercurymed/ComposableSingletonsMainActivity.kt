package ru.jalnezo.mercurymed

import androidx.compose.runtime.Composable
import ru.jalnezo.simedpatientcommon.core.entities.UserDataModel
import ru.jalnezo.simedpatientcommon.pinlock.PinLock
import ru.jalnezo.simedpatientcommon.start.MainScreen

// Shared composable lambdas that make up the activity content: pin lock -> main screen -> drawer header / client card
internal object ComposableSingletonsMainActivity {
  @JvmField
  internal var navDrawerHeader: @Composable () -> Unit = @Composable { NavDrawerHeader() }

  @JvmField
  internal var clientCardView: @Composable (UserDataModel?) -> Unit = @Composable { ClientCardView(it) }

  /**
   * mainScreen reads navDrawerHeader and clientCardView when it runs, so reassigning those fields
   * changes what it draws.
   */
  @JvmField
  internal var mainScreen: @Composable () -> Unit = @Composable { MainScreen(navDrawerHeader) { clientCardView(it) } }

  /**
   * The main screen is passed to PinLock as its content.
   */
  @JvmField
  internal var pinLock: @Composable () -> Unit = @Composable { PinLock(content = mainScreen) }
}
