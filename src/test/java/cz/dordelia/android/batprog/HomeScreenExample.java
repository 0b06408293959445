package cz.dordelia.android.batprog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The start: plays the home screen and the system, and prints the text of the placed widget.
 * Run by the README's start command only.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenExample {

	@Test
	public void run() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));

		// the launcher places a widget and opens its configure activity
		int widget = home.createWidget(WidgetProvider.class, R.layout.widget);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
				.setClass(app, ActConfig.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		ActConfig config = Robolectric.buildActivity(ActConfig.class, configure).setup().windowFocusChanged(true).get();
		config.findViewById(R.id.config_apply).performClick();

		// the system starts the service that the app asked for and sends the battery state
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildService(BatteryService.class, service).create().startCommand(0, 1);
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 57)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
				.putExtra(BatteryManager.EXTRA_PLUGGED, 0));
		shadowOf(Looper.getMainLooper()).idle();

		TextView text = home.getViewFor(widget).findViewById(R.id.widget_textview);
		System.out.println("Widget " + widget + " shows: " + text.getText());
	}
}
