/*
 * Renders home-screen battery widgets from the static level, scale, temperature, voltage and
 * charging fields of BatteryService. Each widget's settings live in the default SharedPreferences
 * under keys made of the widget id followed by a PREF_ suffix. updateWidget reads those keys,
 * falling back to the DEF_ constants, and fills RemoteViews with text from getInfo and a bar
 * bitmap from getProgress. onUpdate draws nothing itself; it pings BatteryService only when that
 * service is not registered. onDeleted removes the deleted widgets' keys and then pings the
 * service.
 */
package cz.dordelia.android.batprog;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.view.Gravity;
import android.widget.RemoteViews;

public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Key suffixes only: the stored key is the widget id concatenated with the suffix, so widget
	 * 7's text size lives under "7_textSize".
	 */
	public static final String PREF_BACKGROUND = "_bgImage";
	public static final String PREF_BACKGROUND_ALPHA = "_bgImageAlpha";
	public static final String PREF_COLOR_BG = "_colorBg";
	public static final String PREF_COLOR_BARFG = "_colorBarFg";
	public static final String PREF_COLOR_BARBG = "_colorBarBg";
	public static final String PREF_COLOR_TEXT = "_colorText";
	public static final String PREF_TEXT_INFO = "_textInfo";
	public static final String PREF_TEXT_SIZE = "_textSize";
	public static final String PREF_TEXT_FONT = "_textFont";
	public static final String PREF_TEXT_STYLE = "_textStyle";
	public static final String PREF_HACK_COEF = "_hackCoef";
	public static final String PREF_TEXT_GRAVITY = "_textGravity";
	public static final String PREF_TEXT_PADDINGX = "_textPaddingX";
	public static final String PREF_TEXT_PADDINGY = "_textPaddingY";
	public static final String PREF_BAR_FILLHEIGHT = "_barFillHeight";
	public static final String PREF_BAR_HEIGHT = "_barHeight";
	public static final String PREF_BAR_PADDINGL = "_barPaddingL";
	public static final String PREF_BAR_PADDINGR = "_barPaddingR";
	public static final String PREF_BAR_PADDINGT = "_barPaddingT";
	public static final String PREF_BAR_PADDINGB = "_barPaddingB";
	public static final String PREF_REVERSED = "_isReversed";

	/**
	 * Used when a widget has no stored value; background, font, style and gravity values are
	 * indexes into the arrays below, not resource ids or Typeface constants.
	 */
	public static final int DEF_BACKGROUND = 0;
	public static final int DEF_BACKGROUND_ALPHA = 255;
	public static final int DEF_COLOR_BG = 0x80000000;
	public static final int DEF_COLOR_BARFG = Color.WHITE;
	public static final int DEF_COLOR_BARBG = 0x80000000;
	public static final int DEF_COLOR_TEXT = Color.WHITE;
	/**
	 * Placeholders expanded by getInfo: $b is the battery percentage, $t the Celsius temperature
	 * and $v the voltage.
	 */
	public static final String DEF_TEXT_INFO = "$b% $t\u00B0C $vV";
	public static final int DEF_TEXT_SIZE = 16;
	public static final int DEF_TEXT_FONT = 0;
	public static final int DEF_TEXT_STYLE = 0;
	public static final int DEF_HACK_COEF = 1;
	public static final int DEF_TEXT_GRAVITY = 1;
	/**
	 * A negative value means updateWidget leaves the text view's width or height unset.
	 */
	public static final int DEF_TEXT_PADDINGX = -1;
	public static final int DEF_TEXT_PADDINGY = -1;
	public static final boolean DEF_BAR_FILLHEIGHT = false;
	public static final int DEF_BAR_HEIGHT = 5;
	public static final int DEF_BAR_PADDINGL = 0;
	public static final int DEF_BAR_PADDINGR = 0;
	public static final int DEF_BAR_PADDINGT = 0;
	public static final int DEF_BAR_PADDINGB = 0;
	public static final boolean DEF_REVERSED = false;

	// widget images
	public static final Integer[] backgroundImages = {
		0,
		R.drawable.bg_40,
		R.drawable.bg_40_dark,
		R.drawable.bg_search,
		R.drawable.bg_twitter_dark,
		R.drawable.bg_twitter_light,
		R.drawable.bg_xbmc,
	};

	// font settings
	public static final String[] textFonts = {
		"default",
		"casual",
		"cursive",
		"monospace",
		"sans-serif",
		"sans-serif-black",
		"sans-serif-condensed",
		"sans-serif-condensed-light",
		"sans-serif-light",
		"sans-serif-medium",
		"sans-serif-smallcaps",
		"sans-serif-thin",
		"serif",
		"serif-monospace"
	};

	// style settings
	public static final Integer[] textStyles = {
		Typeface.NORMAL,
		Typeface.BOLD,
		Typeface.ITALIC,
		Typeface.BOLD_ITALIC,
	};

	// style names
	public static final String[] textStyleNames = {
		"Normal",
		"Bold",
		"Italic",
		"Bold Italic"
	};

	// gravity settings
	private static final int[] gravitySettings = {
		Gravity.LEFT | Gravity.TOP,
		Gravity.CENTER_HORIZONTAL | Gravity.TOP,
		Gravity.RIGHT | Gravity.TOP,
		Gravity.LEFT | Gravity.CENTER_VERTICAL,
		Gravity.CENTER,
		Gravity.RIGHT | Gravity.CENTER_VERTICAL,
		Gravity.LEFT | Gravity.BOTTOM,
		Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM,
		Gravity.RIGHT | Gravity.BOTTOM
	};

	// max. bar width
	private static final int barMaxWidth = 512;

	/**
	 * Removes every per-widget key for each deleted id, so a later widget that reuses an id starts
	 * from the defaults.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// A separate editor is opened and applied for each widget; apply() commits to memory at
		// once and writes to disk in the background.
		for (int widget : appWidgetIds) {
			PreferenceManager
					.getDefaultSharedPreferences(context)
					.edit()
					.remove(widget + PREF_BACKGROUND)
					.remove(widget + PREF_BACKGROUND_ALPHA)
					.remove(widget + PREF_COLOR_BG)
					.remove(widget + PREF_COLOR_BARFG)
					.remove(widget + PREF_COLOR_BARBG)
					.remove(widget + PREF_COLOR_TEXT)
					.remove(widget + PREF_TEXT_INFO)
					.remove(widget + PREF_TEXT_SIZE)
					.remove(widget + PREF_TEXT_FONT)
					.remove(widget + PREF_TEXT_STYLE)
					.remove(widget + PREF_TEXT_GRAVITY)
					.remove(widget + PREF_TEXT_PADDINGX)
					.remove(widget + PREF_TEXT_PADDINGY)
					.remove(widget + PREF_BAR_FILLHEIGHT)
					.remove(widget + PREF_BAR_HEIGHT)
					.remove(widget + PREF_BAR_PADDINGL)
					.remove(widget + PREF_BAR_PADDINGR)
					.remove(widget + PREF_BAR_PADDINGT)
					.remove(widget + PREF_BAR_PADDINGB)
					.remove(widget + PREF_REVERSED)
					.remove(widget + PREF_HACK_COEF)
			.apply();
		}
		BatteryService.ping(context);
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Widgets are drawn through updateWidget, not here; this only makes sure BatteryService is
	 * running.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (!BatteryService.registered) {
			BatteryService.ping(context);
		}
	}

	/**
	 * Builds the full RemoteViews for one widget id and pushes it to the AppWidgetManager,
	 * replacing whatever was shown before.
	 */
	public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widget) {
		// load settings
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		int bgImage = settings.getInt(widget + PREF_BACKGROUND, DEF_BACKGROUND);
		int bgAlpha = settings.getInt(widget + PREF_BACKGROUND_ALPHA, DEF_BACKGROUND_ALPHA);
		int colorBg = settings.getInt(widget + PREF_COLOR_BG, DEF_COLOR_BG);
		int colorBarFg = settings.getInt(widget + PREF_COLOR_BARFG, DEF_COLOR_BARFG);
		int colorBarBg = settings.getInt(widget + PREF_COLOR_BARBG, DEF_COLOR_BARBG);
		int colorText = settings.getInt(widget + PREF_COLOR_TEXT, DEF_COLOR_TEXT);
		String textInfo = settings.getString(widget + PREF_TEXT_INFO, DEF_TEXT_INFO);
		int textSize = settings.getInt(widget + PREF_TEXT_SIZE, DEF_TEXT_SIZE);
		int textFont = settings.getInt(widget + PREF_TEXT_FONT, DEF_TEXT_FONT);
		int textStyle = settings.getInt(widget + PREF_TEXT_STYLE, DEF_TEXT_STYLE);
		int textGravity = settings.getInt(widget + PREF_TEXT_GRAVITY, DEF_TEXT_GRAVITY);
		int textPaddingX = settings.getInt(widget + PREF_TEXT_PADDINGX, DEF_TEXT_PADDINGX);
		int textPaddingY = settings.getInt(widget + PREF_TEXT_PADDINGY, DEF_TEXT_PADDINGY);
		boolean barFillHeight = settings.getBoolean(widget + PREF_BAR_FILLHEIGHT, DEF_BAR_FILLHEIGHT);
		int barHeight = settings.getInt(widget + PREF_BAR_HEIGHT, DEF_BAR_HEIGHT);
		int barPaddingL = settings.getInt(widget + PREF_BAR_PADDINGL, DEF_BAR_PADDINGL);
		int barPaddingR = settings.getInt(widget + PREF_BAR_PADDINGR, DEF_BAR_PADDINGR);
		int barPaddingT = settings.getInt(widget + PREF_BAR_PADDINGT, DEF_BAR_PADDINGT);
		int barPaddingB = settings.getInt(widget + PREF_BAR_PADDINGB, DEF_BAR_PADDINGB);
		boolean reversed = settings.getBoolean(widget + PREF_REVERSED, DEF_REVERSED);

		// inflate widget
		RemoteViews views = new RemoteViews(context.getPackageName(), barFillHeight ? R.layout.widget_fill : R.layout.widget);

		// background image
		views.setInt(R.id.widget_layout, "setBackgroundColor", colorBg);
		// getBackgroundResource turns the stored index into a drawable id and falls back to index
		// 0 when the index is out of range.
		views.setImageViewResource(R.id.widget_background, WidgetProvider.getBackgroundResource(bgImage));
		views.setInt(R.id.widget_background, "setAlpha", bgAlpha);

		// text
		views.setTextColor(R.id.widget_textview, colorText);
		// The single-argument setTextSize interprets the value in scaled pixels (sp), so the
		// default of 16 is 16sp.
		views.setFloat(R.id.widget_textview, "setTextSize", textSize);
		// Gravity is set on the surrounding frame, which positions the text view inside the
		// widget.
		views.setInt(R.id.widget_textframe, "setGravity", getGravity(textGravity));

		// padding
		if (textPaddingX >= 0) {
			// Despite the padding name, the value is applied as the text view's width, and the Y
			// value below as its height, both in pixels.
			views.setInt(R.id.widget_textview, "setWidth", textPaddingX);
		}
		if (textPaddingY >= 0) {
			views.setInt(R.id.widget_textview, "setHeight", textPaddingY);
		}

		// text string
		SpannableString spannableTxt = new SpannableString(WidgetProvider.getInfo(textInfo));
		// textFont and textStyle are used as array indexes directly, with no range fallback, so
		// the stored values must be valid positions in textFonts and textStyles.
		spannableTxt.setSpan(new TypefaceSpan(textFonts[textFont]), 0, spannableTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableTxt.setSpan(new StyleSpan(textStyles[textStyle]), 0, spannableTxt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		views.setTextViewText(R.id.widget_textview, spannableTxt);

		// progress image
		views.setImageViewBitmap(R.id.widget_image, WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, reversed));

		// click action
		Intent intent = new Intent(context, ActConfig.class);
		// The widget id is also the request code below. Intent extras are ignored when
		// PendingIntents are matched, so distinct request codes keep one PendingIntent per widget,
		// each carrying its own id.
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
		PendingIntent pending;
		// FLAG_IMMUTABLE exists only from API 23 (M) onward, so older devices get
		// FLAG_UPDATE_CURRENT alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pending = PendingIntent.getActivity(context, widget, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pending = PendingIntent.getActivity(context, widget, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		// Tapping the text frame opens ActConfig for this widget's id.
		views.setOnClickPendingIntent(R.id.widget_textframe, pending);

		// update widget
		appWidgetManager.updateAppWidget(widget, views);
	}

	/**
	 * The bitmap is always barMaxWidth (512) pixels wide. Left and right paddings are percentages
	 * of that width, while top, bottom and bar height are plain pixels. For example, paddingLeft
	 * 10 and paddingRight 20 give left 51, right 410 and barWidth 359.
	 */
	public static Bitmap getProgress(int fgColor, int bgColor, int barHeight, int paddingLeft, int paddingRight, int paddingTop, int paddingBottom, boolean reversed) {
		// calculate paddings
		int left = (int) (paddingLeft * (barMaxWidth / 100f));
		int right = barMaxWidth - (int) (paddingRight * (barMaxWidth / 100f));
		// For example, left 60% gives 307 and right 50% gives 256; both collapse to 256, giving a
		// zero-width bar.
		if (left > right) {
			// paddings overlap, collapse the bar to the middle
			left = right = barMaxWidth / 2;
		}
		int barWidth = right - left;

		// calculate progress bar width
		int progress = (int) (((float) barWidth / BatteryService.scale) * BatteryService.level);
		// The bitmap is exactly as tall as the bar plus its vertical paddings, and the bar
		// rectangle spans from paddingTop to height - paddingBottom.
		int height = paddingTop + barHeight + paddingBottom;
		
		// create bitmap
		Bitmap bmp = Bitmap.createBitmap(barMaxWidth, height, Bitmap.Config.ARGB_8888);
		Canvas cnv = new Canvas(bmp);
		Paint pnt = new Paint();

		// background
		pnt.setColor(bgColor);
		cnv.drawRect(left, paddingTop, right, height - paddingBottom, pnt);

		// foreground
		pnt.setColor(fgColor);
		if (reversed) {
			// A reversed bar fills from the right edge leftward; with the numbers above it spans
			// 231 to 410 instead of 51 to 230.
			cnv.drawRect(left + barWidth - progress, paddingTop, right, height - paddingBottom, pnt);
		} else {
			cnv.drawRect(left, paddingTop, left + progress, height - paddingBottom, pnt);
		}

		return bmp;
	}

	/**
	 * Copies str, replacing $-tokens with live battery values. An unknown letter after '$' is
	 * dropped together with the '$'. $c and $C print nothing while not charging, and a trailing
	 * lone '$' ends the output. With level 45, scale 100 and temp 312, "$b% $t°C" becomes "45%
	 * 31°C".
	 */
	public static String getInfo(String str) {
		// obtain values
		float bat = ((float) BatteryService.level / BatteryService.scale) * 100;
		// The raw fields are divided by 10 and by 1000, so temperature is taken as tenths of a
		// degree and voltage as millivolts.
		float tmp = (BatteryService.temp / 10f);
		float vol = (BatteryService.voltage / 1000f);

		// parse string
		int max = str.length();
		int loc = 0;
		StringBuilder sb = new StringBuilder();
		while (loc < max) {
			char ch = str.charAt(loc++);
			if (ch == '$') {
				if (loc < max) {
					ch = str.charAt(loc++);
					if (ch == 'b') {
						sb.append((int) bat);						// ## %
					} else if (ch == 't') {
						sb.append((int) tmp);						// ## °C
					} else if (ch == 'f') {
						// Fahrenheit is derived from the unrounded Celsius value and then
						// truncated: 31.2°C gives 31.2*1.8+32 = 88.16, printed as 88.
						sb.append((int) ((tmp * 1.8) + 32));		// °F
					} else if (ch == 'v') {
						// Appended as a float with its default string form, so 4123 millivolts
						// prints as 4.123 rather than being rounded to two places.
						sb.append(vol);								// #.## V
					} else if (ch == 'c' && BatteryService.charging) {
						sb.append("\u26a1\ufe0e");					// small lightning sign, text mode
					} else if (ch == 'C' && BatteryService.charging) {
						sb.append("\u26a1");						// big lightning sign, image mode
					} else if (ch == '$') {
						sb.append('$');
					}
				} else {
					// string finished with '$'
					break;
				}
			} else {
				sb.append(ch);
			}
		}

		return sb.toString();
	}

	/**
	 * Maps a stored position index to a Gravity flag combination. An out-of-range index falls back
	 * to DEF_TEXT_GRAVITY (1), which is centered horizontally at the top.
	 */
	public static int getGravity(int gravity) {
		if (gravity < 0 || gravity >= gravitySettings.length) {
			gravity = DEF_TEXT_GRAVITY;
		}
		return gravitySettings[gravity];
	}

	/**
	 * Out-of-range indexes fall back to entry 0, whose value is 0 rather than a drawable id.
	 */
	public static int getBackgroundResource(int image) {
		if (image < 0 || image >= backgroundImages.length) {
			image = DEF_BACKGROUND;
		}
		return backgroundImages[image];
	}

	/**
	 * Uses the same font and style indexes as updateWidget, without range checks, so both must be
	 * valid array positions.
	 */
	public static Typeface getFont(int font, int style) {
		return Typeface.create(textFonts[font], textStyles[style]);
	}
}
