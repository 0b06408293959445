/*
 * Runs ActConfig under Robolectric against one widget created in the shadow AppWidgetManager, with
 * the static battery fields fixed so the rendered text is predictable. The helpers act as a user
 * would: tap clicks a row and returns the dialog it opened, press clicks a dialog button and
 * drains the main looper, enter types into an edit dialog, slide moves a SeekBar with key events,
 * and all collects views of one type from a dialog. Most tests change settings through the UI and
 * end with apply, which checks RESULT_OK and returns the default SharedPreferences, where each
 * setting is stored under the widget id followed by a PREF_ suffix.
 */
package cz.dordelia.android.batprog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cz.dordelia.android.library.privacy.PrivacyHelper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActConfigTest {

	private Application app;
	/**
	 * Id returned by createWidget; every stored setting key starts with it.
	 */
	private int widget;
	private ActConfig act;

	/** Every setting key of a widget: the PREF_ suffixes of WidgetProvider after its id. */
	static Set<String> keys(int widget) {
		Set<String> keys = new HashSet<>();
		// getFields lists public fields only, so a PREF_ constant that is not public is left out
		// of this set. WidgetProviderTest also uses this set to compare whole key sets.
		for (Field field : WidgetProvider.class.getFields()) {
			if (field.getName().startsWith("PREF_")) {
				keys.add(widget + ReflectionHelpers.<String>getStaticField(WidgetProvider.class, field.getName()));
			}
		}
		return keys;
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The battery values are static and shared by all tests, so each test starts from 50 % at
		// 0 °C and 0 mV.
		BatteryService.level = 50;
		BatteryService.scale = 100;
		BatteryService.temp = 0;
		BatteryService.voltage = 0;
		BatteryService.charging = false;
		widget = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget);
		// setup() takes the activity through creation and resume, then it is given window focus;
		// the padding test later reads config_layout's width from this activity.
		act = Robolectric.buildActivity(ActConfig.class, configure()).setup().windowFocusChanged(true).get();
	}

	/** The launcher's intent for the placed widget. */
	private Intent configure() {
		return new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ActConfig.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
	}

	private SharedPreferences apply() {
		act.findViewById(R.id.config_apply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private AlertDialog tap(int id) {
		act.findViewById(id).performClick();
		// Returns the most recent dialog of the whole run, so if the click opened none, a dialog
		// from an earlier step comes back.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs whatever the button click posted to the main looper before the caller checks
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types into the edit dialog that the row opens and presses its Apply. */
	private void enter(int id, String input) {
		AlertDialog dialog = tap(id);
		// Takes the first EditText found in the dialog's view tree.
		all(dialog, EditText.class).get(0).setText(input);
		press(dialog, AlertDialog.BUTTON_POSITIVE);
	}

	/** Moves a slider as a user does with the keys. */
	private static void slide(SeekBar bar, int progress) {
		int keyCode = progress > bar.getProgress() ? KeyEvent.KEYCODE_DPAD_RIGHT : KeyEvent.KEYCODE_DPAD_LEFT;
		// Sets the key step to the exact distance so that one key press lands on the target; for
		// example, going from 50 to 120 uses a step of 70 with DPAD_RIGHT. The assertion fails if
		// the bar clamps at its max.
		bar.setKeyProgressIncrement(Math.abs(progress - bar.getProgress()));
		bar.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		assertEquals(progress, bar.getProgress());
	}

	/**
	 * Walks depth-first, parent before children in child order, so tests can index the result by
	 * position; the colour picker's sliders come out as alpha, red, green, blue.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) {
			found.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				find(((ViewGroup) view).getChildAt(i), type, found);
			}
		}
		return found;
	}

	private static <T extends View> List<T> all(AlertDialog dialog, Class<T> type) {
		// Starts from the decor view, so the search covers the dialog's custom view as well as its
		// buttons and list.
		return find(dialog.getWindow().getDecorView(), type, new ArrayList<T>());
	}

	private String text(int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	@Test
	public void applyStoresEverySettingDrawsTheWidgetAndReturnsOk() {
		SharedPreferences prefs = apply();

		// Comparing whole key sets checks that apply writes every setting and no other key.
		assertEquals(keys(widget), prefs.getAll().keySet());
		assertEquals(WidgetProvider.DEF_TEXT_INFO, prefs.getString(widget + WidgetProvider.PREF_TEXT_INFO, null));
		assertEquals(widget, shadowOf(act).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		assertTrue(act.isFinishing());
		View drawn = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		// The placed widget was drawn with the battery values set in setUp.
		assertEquals("50% 0°C 0.0V", ((TextView) drawn.findViewById(R.id.widget_textview)).getText().toString());
	}

	@Test
	public void cancelAndBackReturnCanceled() {
		act.findViewById(R.id.config_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
		assertTrue(act.isFinishing());

		// A fresh activity is needed for the back key, since the first one is already finishing.
		// Neither path may write any preference.
		ActConfig other = Robolectric.buildActivity(ActConfig.class, configure()).setup().get();
		other.onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
		assertTrue(other.isFinishing());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
	}

	@Test
	public void openedWithoutExtrasOrIdItShowsTheErrorAndCloses() {
		// With no extras at all the extras error is shown; with extras but no widget id, the id
		// error is shown.
		Activity bare = Robolectric.buildActivity(ActConfig.class, new Intent().setClass(app, ActConfig.class)).create().get();
		assertEquals(app.getString(R.string.config_error_extras), ShadowToast.getTextOfLatestToast());
		assertTrue(bare.isFinishing());

		Intent noId = new Intent().setClass(app, ActConfig.class).putExtra("other", 1);
		Activity invalid = Robolectric.buildActivity(ActConfig.class, noId).create().get();
		assertEquals(app.getString(R.string.config_error_id), ShadowToast.getTextOfLatestToast());
		assertTrue(invalid.isFinishing());
	}

	@Test
	public void backgroundImageListAndOpacity() {
		AlertDialog dialog = tap(R.id.config_bgimage_btn);
		ListView list = dialog.getListView();
		assertEquals(WidgetProvider.backgroundImages.length, list.getAdapter().getCount());
		TextView row = list.getAdapter().getView(2, null, list).findViewById(android.R.id.text1);
		// Each row of the image list carries its image as the left compound drawable.
		assertNotNull(row.getCompoundDrawables()[0]);

		shadowOf(dialog).clickOnItem(2);
		ImageView preview = act.findViewById(R.id.config_background);
		// Item 2 is bg_40_dark, shown both in the preview and next to the row.
		assertEquals(R.drawable.bg_40_dark, shadowOf(preview.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.bg_40_dark, shadowOf(((ImageView) act.findViewById(R.id.config_bgimage_img)).getDrawable()).getCreatedFromResId());

		slide(act.findViewById(R.id.config_bgimage_alpha), 100);
		// The opacity slider's value goes straight to the preview's image alpha.
		assertEquals(100, preview.getImageAlpha());
		SharedPreferences prefs = apply();
		assertEquals(2, prefs.getInt(widget + WidgetProvider.PREF_BACKGROUND, -1));
		assertEquals(100, prefs.getInt(widget + WidgetProvider.PREF_BACKGROUND_ALPHA, -1));
	}

	@Test
	public void colourDialogsOpenAtTheColourAndApplyOrCancel() {
		int[] rows = {R.id.config_bgcolor_txt, R.id.config_barfgcolor_txt, R.id.config_barbgcolor_txt, R.id.config_textcolor_txt};
		int[] colours = {WidgetProvider.DEF_COLOR_BG, WidgetProvider.DEF_COLOR_BARFG, WidgetProvider.DEF_COLOR_BARBG, WidgetProvider.DEF_COLOR_TEXT};
		// Each colour row opens its picker at the default colour, and Cancel leaves that colour as
		// it is.
		for (int i = 0; i < rows.length; i++) {
			AlertDialog dialog = tap(rows[i]);
			assertEquals(colours[i], ((ColorPickerDialog) dialog).getColor());
			press(dialog, AlertDialog.BUTTON_NEGATIVE);
		}

		// alpha, red, green, blue
		ColorPickerDialog text = (ColorPickerDialog) tap(R.id.config_textcolor_txt);
		List<SeekBar> sliders = all(text, SeekBar.class);
		// The text colour picker shows its alpha row, which ColorPickerDialog hides unless asked.
		assertEquals(View.VISIBLE, ((View) sliders.get(0).getParent()).getVisibility());
		slide(sliders.get(1), 0x20);
		slide(sliders.get(0), 0x80);
		// Only red and alpha were moved, so the green and blue bytes, 0xFF here, come from the
		// default text colour.
		assertEquals(0x8020FFFF, text.getColor());
		press(text, AlertDialog.BUTTON_POSITIVE);
		assertEquals(0x8020FFFF, ((TextView) act.findViewById(R.id.config_textview)).getCurrentTextColor());
		// the swatch shows the colour over the checker: never the plain colour, no longer white
		Bitmap swatch = ((BitmapDrawable) ((TextView) act.findViewById(R.id.config_textcolor_txt)).getCompoundDrawables()[2]).getBitmap();
		// At half alpha, red 0x20 drawn over a light grey such as 0xEE gives a red byte near (0x20
		// + 0xEE) / 2 = 0x87, well under the 0xC0 bound.
		assertTrue(swatch.getPixel(1, 1) != 0xFFFFFFFF && (swatch.getPixel(1, 1) & 0xFF0000) < 0xC00000);

		ColorPickerDialog bg = (ColorPickerDialog) tap(R.id.config_bgcolor_txt);
		// Index 3 is blue. The change is made and then cancelled, so the stored background colour
		// stays the default.
		slide(all(bg, SeekBar.class).get(3), 0xFF);
		press(bg, AlertDialog.BUTTON_NEGATIVE);

		SharedPreferences prefs = apply();
		assertEquals(0x8020FFFF, prefs.getInt(widget + WidgetProvider.PREF_COLOR_TEXT, 0));
		assertEquals(WidgetProvider.DEF_COLOR_BG, prefs.getInt(widget + WidgetProvider.PREF_COLOR_BG, 0));
	}

	@Test
	public void textTemplateShowsExpanded() {
		// $b becomes 50, $$ becomes a single $, and the unknown $x becomes nothing. The preview
		// shows the expansion while the preference keeps the raw template.
		enter(R.id.config_textinfo_text, "$b$$ $x");

		assertEquals("50$ ", text(R.id.config_textinfo_text));
		assertEquals("50$ ", text(R.id.config_textview));
		assertEquals("$b$$ $x", apply().getString(widget + WidgetProvider.PREF_TEXT_INFO, null));
	}

	@Test
	public void textSizeTakesNumbersAndFallsBackTo16() {
		enter(R.id.config_textsize_text, "24");
		assertEquals("24", text(R.id.config_textsize_text));
		assertEquals(24f, ((TextView) act.findViewById(R.id.config_textview)).getTextSize(), 0f);

		// Empty input is not a number, so the size falls back to 16 in both the row and the stored
		// value.
		enter(R.id.config_textsize_text, "");
		assertEquals("16", text(R.id.config_textsize_text));
		assertEquals(16, apply().getInt(widget + WidgetProvider.PREF_TEXT_SIZE, 0));
	}

	@Test
	public void fontAndStyleListsShowEachInItsTypeface() {
		AlertDialog fonts = tap(R.id.config_textfont_text);
		ListView list = fonts.getListView();
		// Row 3 is monospace, drawn in the typeface that getFont(3, NORMAL) gives.
		TextView row = list.getAdapter().getView(3, null, list).findViewById(android.R.id.text1);
		assertEquals("monospace", row.getText().toString());
		assertEquals(WidgetProvider.getFont(3, Typeface.NORMAL), row.getTypeface());
		shadowOf(fonts).clickOnItem(3);

		AlertDialog styles = tap(R.id.config_textstyle_text);
		list = styles.getListView();
		row = list.getAdapter().getView(2, null, list).findViewById(android.R.id.text1);
		assertEquals("Italic", row.getText().toString());
		assertTrue(row.getTypeface().isItalic());
		// Style index 2 is Italic and index 1 is Bold; picking 1 with font 3 gives the preview
		// getFont(3, 1).
		shadowOf(styles).clickOnItem(1);

		assertEquals("monospace", text(R.id.config_textfont_text));
		assertEquals("Bold", text(R.id.config_textstyle_text));
		assertEquals(WidgetProvider.getFont(3, 1), ((TextView) act.findViewById(R.id.config_textview)).getTypeface());
		SharedPreferences prefs = apply();
		assertEquals(3, prefs.getInt(widget + WidgetProvider.PREF_TEXT_FONT, 0));
		assertEquals(1, prefs.getInt(widget + WidgetProvider.PREF_TEXT_STYLE, 0));
	}

	@Test
	public void positionGridKeepsOneCheckedAndMovesTheText() {
		AlertDialog dialog = tap(R.id.config_textpos_text);
		List<ToggleButton> buttons = all(dialog, ToggleButton.class);
		assertEquals(9, buttons.size());
		// Nine toggles with index 1 checked at first; clicking index 8, the bottom right cell as
		// the gravity assertions show, unchecks all the others.
		assertTrue(buttons.get(1).isChecked());

		buttons.get(8).performClick();
		for (int i = 0; i < 8; i++) {
			assertFalse(buttons.get(i).isChecked());
		}
		assertTrue(buttons.get(8).isChecked());
		press(dialog, AlertDialog.BUTTON_POSITIVE);

		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((RelativeLayout) act.findViewById(R.id.config_textframe)).getGravity());
		assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((TextView) act.findViewById(R.id.config_textpos_text)).getGravity());
		assertEquals(8, apply().getInt(widget + WidgetProvider.PREF_TEXT_GRAVITY, 0));

		// the text alone lands in the bottom right corner, the bar stays centred
		View placed = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget);
		// Lays out the placed widget at 400 × 200 px. The text ends at the right and bottom edges,
		// while the bar's top and bottom sum to the height within 1 px of rounding, so the bar
		// stays centred vertically.
		placed.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		placed.layout(0, 0, 400, 200);
		View text = placed.findViewById(R.id.widget_textview);
		assertEquals(400, text.getRight());
		assertEquals(200, text.getBottom());
		View bar = placed.findViewById(R.id.widget_image);
		assertTrue(bar.getTop() > 0);
		assertEquals(200, bar.getTop() + bar.getBottom(), 1);
	}

	@Test
	public void textSizeSlidersAndTheLargerAreaCheckbox() {
		int width = act.findViewById(R.id.config_layout).getWidth();
		SeekBar padX = act.findViewById(R.id.config_textpadx);
		// The horizontal padding slider ranges up to the layout width; checking config_hack asks
		// for confirmation and then doubles that range.
		assertEquals(width, padX.getMax());
		slide(padX, 120);
		slide(act.findViewById(R.id.config_textpady), 30);
		assertEquals(120, ((TextView) act.findViewById(R.id.config_textview)).getMinWidth());

		act.findViewById(R.id.config_hack).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(((CheckBox) act.findViewById(R.id.config_hack)).isChecked());
		assertEquals(2 * width, padX.getMax());

		// Unchecking needs no confirmation. It restores the range and keeps the progress of 120,
		// which still fits, and the stored coefficient is then 1.
		act.findViewById(R.id.config_hack).performClick();
		assertEquals(width, padX.getMax());
		assertEquals(120, padX.getProgress());
		SharedPreferences prefs = apply();
		assertEquals(120, prefs.getInt(widget + WidgetProvider.PREF_TEXT_PADDINGX, 0));
		assertEquals(30, prefs.getInt(widget + WidgetProvider.PREF_TEXT_PADDINGY, 0));
		assertEquals(1, prefs.getInt(widget + WidgetProvider.PREF_HACK_COEF, 0));
	}

	@Test
	public void barSettings() {
		act.findViewById(R.id.config_barfill_btn).performClick();
		ImageView bar = act.findViewById(R.id.config_image);
		// Fill-height makes the preview bar match its parent's height.
		assertEquals(RelativeLayout.LayoutParams.MATCH_PARENT, bar.getLayoutParams().height);

		// A bar height of 0 is raised to 1 and stored as 1, so the bitmap is 2 + 1 + 3 = 6 px
		// tall.
		slide(act.findViewById(R.id.config_barheight), 0);
		slide(act.findViewById(R.id.config_barpadt), 2);
		slide(act.findViewById(R.id.config_barpadb), 3);
		slide(act.findViewById(R.id.config_barpadl), 10);
		slide(act.findViewById(R.id.config_barpadr), 20);
		act.findViewById(R.id.config_reversed_btn).performClick();
		Bitmap bmp = ((BitmapDrawable) bar.getDrawable()).getBitmap();
		// 1 px at least, between the top and bottom paddings
		assertEquals(6, bmp.getHeight());
		// With right padding 20 and the bar reversed, x 408 sits near the right end of the bar,
		// inside the part filled from the right.
		assertEquals(0xFFFFFFFF, bmp.getPixel(408, 2));

		act.findViewById(R.id.config_reversed).performClick();
		act.findViewById(R.id.config_reversed).performClick();
		// The two clicks on the box cancel out, so reversed_btn was what checked it.
		assertTrue(((CheckBox) act.findViewById(R.id.config_reversed)).isChecked());

		SharedPreferences prefs = apply();
		assertTrue(prefs.getBoolean(widget + WidgetProvider.PREF_BAR_FILLHEIGHT, false));
		assertEquals(1, prefs.getInt(widget + WidgetProvider.PREF_BAR_HEIGHT, 0));
		assertEquals(10, prefs.getInt(widget + WidgetProvider.PREF_BAR_PADDINGL, 0));
		assertEquals(20, prefs.getInt(widget + WidgetProvider.PREF_BAR_PADDINGR, 0));
		assertEquals(2, prefs.getInt(widget + WidgetProvider.PREF_BAR_PADDINGT, 0));
		assertEquals(3, prefs.getInt(widget + WidgetProvider.PREF_BAR_PADDINGB, 0));
		assertTrue(prefs.getBoolean(widget + WidgetProvider.PREF_REVERSED, false));
	}

	@Test
	public void menuShowsThePolicyAndRevokesConsent() {
		// The menu is inflated into a RoboMenu to check that both items exist.
		Menu menu = new RoboMenu(act);
		act.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_privacy));
		assertNotNull(menu.findItem(R.id.menu_revoke));

		shadowOf(act).clickMenuItem(R.id.menu_privacy);
		AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(policy.isShowing());

		// Consent is stored as given first, so revoking has a change to make; the revoke dialog
		// must be a new one, not the policy dialog.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("privacy_personalizedAds", true).commit();
		shadowOf(act).clickMenuItem(R.id.menu_revoke);
		AlertDialog revoke = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(revoke != policy);
		press(revoke, AlertDialog.BUTTON_POSITIVE);
		assertFalse(PrivacyHelper.personalizedAdsAllowed(app));
	}
}
