package cz.dordelia.android.batprog;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.IBinder;

/**
 * Keeps the battery values in static fields and redraws every placed widget on each
 * ACTION_BATTERY_CHANGED, for as long as any widget is placed.
 */
public class BatteryService extends Service {

	public static int level = 0;
	public static int scale = 100;
	public static int temp = 0; // tenths of °C
	public static int voltage = 0; // mV
	public static boolean charging = false;
	public static boolean registered = false;

	private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			store(intent);

			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			for (int widget : getWidgets(context)) {
				WidgetProvider.updateWidget(context, manager, widget);
			}
		}
	};

	/**
	 * Fills the fields at once from the sticky battery broadcast.
	 */
	public static void getInfo(Context context) {
		Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (intent != null) {
			store(intent);
		}
	}

	/**
	 * Asks for the service to start; it then listens or stops, depending on the placed widgets.
	 */
	public static void ping(Context context) {
		context.startService(new Intent(context, BatteryService.class));
	}

	private static void store(Intent intent) {
		level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, level);
		scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, scale);
		temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, temp);
		voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, voltage);
		charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1) == BatteryManager.BATTERY_STATUS_CHARGING
				|| intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
	}

	private static int[] getWidgets(Context context) {
		return AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (getWidgets(this).length > 0) {
			if (!registered) {
				registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
				registered = true;
			}
			return START_STICKY;
		}

		// no widget left
		stopListening();
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stopListening();
		super.onDestroy();
	}

	private void stopListening() {
		if (registered) {
			unregisterReceiver(batteryReceiver);
			registered = false;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
