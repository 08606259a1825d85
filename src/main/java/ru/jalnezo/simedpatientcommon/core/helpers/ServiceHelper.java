/*
 * Checks, starts and stops Android services by class. ServiceIsStarted scans ActivityManager's
 * running-service list. StartService builds an explicit Intent carrying string extras. StopService
 * keeps calling stopService while ServiceIsStarted still finds the service, so stopping relies on
 * the status check.
 */
package ru.jalnezo.simedpatientcommon.core.helpers;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;
import java.util.Map;

import ru.jalnezo.simedpatientcommon.SLogger;

public class ServiceHelper {

	private static String TAG = "ServiceHelper";
	/**
	 * When true, ServiceIsStarted logs before and after each scan. StopService calls it on every
	 * attempt, so each stop attempt adds two log lines.
	 */
	private static boolean DEBUG = true;


	//Определение активности службы
	public static <T extends Class<? extends Service>> boolean ServiceIsStarted(Context context, T myServiceClass) {
		if (DEBUG) {
			SLogger.i(TAG, "Проверка, запущена ли служба " + myServiceClass.getName());
		}

		boolean isStarted = false;

		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 100 running services are returned, so a service beyond that cap is reported as
		// not started.
		List<ActivityManager.RunningServiceInfo> rs = manager.getRunningServices(100);

		for (int i = 0; i < rs.size(); i++)
		{
			ActivityManager.RunningServiceInfo rsi = rs.get(i);
			// Matches the fully qualified class name, ignoring case, and stops at the first hit.
			if (myServiceClass.getName().equalsIgnoreCase(rsi.service.getClassName()))
			{
				isStarted = true;
				break;
			}
		}
		if (DEBUG) {
			SLogger.i(TAG, "Статус службы. " + myServiceClass.getName() + ". Запущена: " + isStarted);
		}
		return isStarted;
	}

	// Запускает службу
	public static <T extends Class<? extends Service>> void StartService(Context context, T myServiceClass, Map<String, String> intentValues) {
		Intent intent = new Intent(context, myServiceClass);
		StringBuilder intentString = new StringBuilder();

		// A null map starts the service with no extras. Each entry is also added to the log text,
		// e.g. {a=1} logs "a - 1 | ".
		if (intentValues != null) {
			for (Map.Entry<String, String> entry : intentValues.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue());
				intentString.append(entry.getKey()).append(" - ").append(entry.getValue()).append(" | ");
			}
		}

		Log.v(TAG, "Запущен сервис " + myServiceClass.getName() + ". " + intentString);
		context.startService(intent);
	}

	public static <T extends Class<? extends Service>> void StopService(Context context, T myServiceClass) {

		// Allows at most five stop attempts. The loop ends as soon as the service no longer shows
		// as running or the counter reaches zero, and an attempt that throws is logged and still
		// counts.
		int iterator = 5;
		while (ServiceIsStarted(context, myServiceClass) && iterator > 0) {
			try {
				// Если служба запущена
				boolean result = context.stopService(new Intent(context, myServiceClass));
				SLogger.w(TAG, "Остановка сервиса " + myServiceClass.getName() + "  -  " + result);
			} catch (Exception e) {
				SLogger.e(TAG,  "Failed to stop service: " + myServiceClass.getName() + " - " + e.getMessage());
			}
			iterator--;
		}
	}

}
