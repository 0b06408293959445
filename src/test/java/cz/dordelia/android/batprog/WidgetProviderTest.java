/*
 * Drives WidgetProvider and BatteryService together under Robolectric. Widgets are created in the
 * shadow AppWidgetManager, and the service is built from the start intent the app queued. Battery
 * changes arrive as sticky ACTION_BATTERY_CHANGED broadcasts, each followed by draining the main
 * looper so the receiver redraws. The static helpers getInfo, getProgress, getGravity and
 * getBackgroundResource are also called directly with worked inputs.
 */
package cz.dordelia.android.batprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetProviderTest {

	private Application app;
	private ShadowAppWidgetManager home;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		home = shadowOf(AppWidgetManager.getInstance(app));
		BatteryService.level = 0;
		BatteryService.scale = 100;
		BatteryService.temp = 0;
		BatteryService.voltage = 0;
		BatteryService.charging = false;
		// BatteryService keeps its state in statics, including whether the receiver is registered.
		// Each test builds a new service, so a true left over from an earlier test would make it
		// skip registering.
		BatteryService.registered = false;
	}

	/** The system starts the service that the app asked for. */
	private ServiceController<BatteryService> startService() {
		// Takes the next queued start, checks that it targets BatteryService, and runs
		// onStartCommand, which registers the receiver when a widget exists.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BatteryService.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildService(BatteryService.class, started).create().startCommand(0, 1);
	}

	private void sendBattery(int level, int plugged) {
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_TEMPERATURE, 305)
				.putExtra(BatteryManager.EXTRA_VOLTAGE, 4123)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		// The registered receiver runs on the main looper, so the widget is redrawn only after
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap bar(int widget) {
		ImageView image = home.getViewFor(widget).findViewById(R.id.widget_image);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	@Test
	public void widgetFollowsTheBattery() {
		int widget = home.createWidget(WidgetProvider.class, R.layout.widget);
		// $c expands to nothing while not charging, so the text reads "57% ".
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(widget + WidgetProvider.PREF_TEXT_INFO, "$b% $c").commit();
		startService();
		assertTrue(BatteryService.registered);

		sendBattery(57, 0);
		TextView text = home.getViewFor(widget).findViewById(R.id.widget_textview);
		assertEquals("57% ", text.getText().toString());
		// 57 % of 512 pixels is 291
		assertEquals(Color.WHITE, bar(widget).getPixel(290, 2));
		assertEquals(0x80000000, bar(widget).getPixel(291, 2));

		// A nonzero plugged value makes store set charging, so $c becomes U+26A1 followed by the
		// text-style selector U+FE0E. 80 % of 512 is 409.6, so x 400 lies in the filled part.
		sendBattery(80, BatteryManager.BATTERY_PLUGGED_AC);
		text = home.getViewFor(widget).findViewById(R.id.widget_textview);
		assertEquals("80% \u26a1\ufe0e", text.getText().toString());
		assertEquals(Color.WHITE, bar(widget).getPixel(400, 2));
	}

	@Test
	public void tapOpensTheConfigurationOfThatWidget() {
		int first = home.createWidget(WidgetProvider.class, R.layout.widget);
		// Two widgets, with the custom size on the second only, show that the tap carries that
		// widget's id and not the first's.
		int widget = home.createWidget(WidgetProvider.class, R.layout.widget);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(widget + WidgetProvider.PREF_TEXT_SIZE, 23).commit();
		WidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), first);
		WidgetProvider.updateWidget(app, AppWidgetManager.getInstance(app), widget);

		home.getViewFor(widget).findViewById(R.id.widget_textframe).performClick();

		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ActConfig.class.getName(), opened.getComponent().getClassName());
		assertEquals(widget, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		ActConfig config = Robolectric.buildActivity(ActConfig.class, opened).setup().get();
		// Reading back size 23 proves the opened activity loaded the second widget's settings.
		assertEquals("23", ((TextView) config.findViewById(R.id.config_textsize_text)).getText().toString());
	}

	@Test
	public void removingTheLastWidgetDropsItsSettingsAndStopsListening() {
		int widget = home.createWidget(WidgetProvider.class, R.layout.widget);
		Intent configure = new Intent().setClass(app, ActConfig.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		Robolectric.buildActivity(ActConfig.class, configure).setup().get().findViewById(R.id.config_apply).performClick();
		ServiceController<BatteryService> service = startService();
		sendBattery(50, 0);
		assertEquals(ActConfigTest.keys(widget), PreferenceManager.getDefaultSharedPreferences(app).getAll().keySet());

		// the launcher drops the widget, then tells its provider
		ReflectionHelpers.<Map<Integer, ?>>getField(home, "widgetInfos").remove(widget);
		new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));

		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
		// Runs the next queued service start; with no widget left, onStartCommand unregisters the
		// receiver and stops the service.
		service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
		assertFalse(BatteryService.registered);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// no longer listening: a later broadcast changes nothing
		sendBattery(99, 0);
		// The level stays at the 50 from before removal, since no receiver is registered.
		assertEquals(50, BatteryService.level);
	}

	@Test
	public void infoExpandsEachCode() {
		BatteryService.level = 57;
		BatteryService.temp = 305;
		BatteryService.voltage = 4123;
		// 305 tenths of a degree give 30 °C and 86 °F, 4123 mV gives 4.123V, and $$ gives $. While
		// not charging, $c, $C, the unknown $x and the lone trailing $ all give nothing.
		assertEquals("57% 30°C 86°F 4.123V $ ", WidgetProvider.getInfo("$b% $t°C $f°F $vV $$ $c$C$x$"));
		BatteryService.charging = true;
		// When charging, $c is the lightning sign with the text-style selector U+FE0E, and $C is
		// the bare sign.
		assertEquals("\u26a1\ufe0e\u26a1", WidgetProvider.getInfo("$c$C"));
	}

	@Test
	public void barFillsFromTheRightWhenReversedAndCollapsesOverlappingPaddings() {
		BatteryService.level = 50;
		// paddings 10 % each side: the bar spans pixels 51 to 460, half of it is 204 pixels
		Bitmap bmp = WidgetProvider.getProgress(Color.WHITE, Color.BLACK, 3, 10, 10, 2, 1, true);
		assertEquals(6, bmp.getHeight());
		assertEquals(0, bmp.getPixel(50, 3));
		assertEquals(Color.BLACK, bmp.getPixel(51, 3));
		// Reversed, the left half of the span is the background colour and the right half is the
		// filled colour.
		assertEquals(Color.BLACK, bmp.getPixel(255, 3));
		assertEquals(Color.WHITE, bmp.getPixel(256, 3));
		assertEquals(Color.WHITE, bmp.getPixel(460, 3));
		assertEquals(0, bmp.getPixel(461, 3));
		assertEquals(0, bmp.getPixel(256, 1));

		// Left and right paddings of 60 % each overlap, so no pixel is drawn in any column of a
		// bar row.
		Bitmap collapsed = WidgetProvider.getProgress(Color.WHITE, Color.BLACK, 3, 60, 60, 0, 0, false);
		for (int x = 0; x < collapsed.getWidth(); x++) {
			assertEquals(0, collapsed.getPixel(x, 1));
		}
	}

	@Test
	public void outOfRangeIndicesFallBack() {
		// Index 9, past the nine grid cells, gives CENTER_HORIZONTAL | TOP, and 0 gives LEFT |
		// TOP. Background index -1 gives resource 0, and 6 gives bg_xbmc.
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.TOP, WidgetProvider.getGravity(9));
		assertEquals(Gravity.LEFT | Gravity.TOP, WidgetProvider.getGravity(0));
		assertEquals(0, WidgetProvider.getBackgroundResource(-1));
		assertEquals(R.drawable.bg_xbmc, WidgetProvider.getBackgroundResource(6));
	}
}
