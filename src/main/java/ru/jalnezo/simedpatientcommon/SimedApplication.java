/*
 * Sets up process-wide services when the app starts: it configures MapKit with the key from
 * resources, turns on the PIN lock with a timeout, clears all WorkManager jobs, starts a
 * repository refresh and starts the actions service. It also names MainIntentAndListener as the
 * main activity class.
 */
package ru.jalnezo.simedpatientcommon;

import android.app.Application;

import androidx.work.WorkManager;

import com.yandex.mapkit.MapKitFactory;

import ru.jalnezo.simedpatientcommon.core.ApplicationDataManager;
import ru.jalnezo.simedpatientcommon.core.actions.ActionsService;
import ru.jalnezo.simedpatientcommon.pinlock.PinLockManager;
import ru.jalnezo.simedpatientcommon.start.MainIntentAndListener;

public class SimedApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // The key is set before initialize is called, which MapKit requires.
        MapKitFactory.setApiKey(getString(R.string.yandex_map_key));
        MapKitFactory.initialize(this);

        PinLockManager pinLockManager = PinLockManager.Companion.getInstance(this);
        pinLockManager.setTimeout(180000L); //3 минуты
        pinLockManager.enable();

        // Drops any work still queued from earlier runs of the app.
        WorkManager.getInstance(getApplicationContext())
                .cancelAllWork();

        //при запуске приложения запускаем обновление репозиториев
        ApplicationDataManager.Companion.getInstance(getApplicationContext()).updateRepositories(getApplicationContext());

        //инициализируем сервис обработки действий
        ActionsService.Companion.init(getApplicationContext());
    }

    public Class getMainActivityClass()
    {
        return MainIntentAndListener.class;
    }
}
