/*
 * Lets the user set up the look of one home-screen widget, whose id arrives in the launching
 * intent's extras, and shows a live preview while they do. onCreate reads every setting from the
 * default SharedPreferences under keys of the form "<widgetId>_<name>", then paints the preview
 * and the colour swatches from those fields. The listeners and onBtn* callbacks change one field
 * each and redraw just the affected part of the preview, mostly by asking WidgetProvider for a new
 * bar bitmap, font or gravity. onWindowFocusChanged sizes the sliders from the laid-out preview.
 * onBtnApply writes all fields back under the same keys, asks WidgetProvider to redraw the widget
 * and returns RESULT_OK; every other exit leaves the RESULT_CANCELED set in onCreate.
 */
package cz.dordelia.android.batprog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cz.dordelia.android.library.privacy.PrivacyHelper;

/**
 * BAT Progress configuration interface.
 */
public class ActConfig extends Activity {

    /**
     * Widget id taken from the launching intent; it prefixes every preference key and is put into
     * the result intent, so settings of different widgets never collide.
     */
    private int mAppWidgetId;
    /* SETTINGS */
    private int bgImage = WidgetProvider.DEF_BACKGROUND;
    /**
     * Passed straight to ImageView.setAlpha, which takes 0 to 255, and also used as the alpha
     * slider's progress.
     */
    private int bgImageAlpha = WidgetProvider.DEF_BACKGROUND_ALPHA;
    /**
     * Colours are packed ARGB ints as returned by ColorPickerDialog.getColor; the alpha byte is
     * kept, and the swatches draw them over a checker pattern so translucency stays visible.
     */
    private int colorBg = WidgetProvider.DEF_COLOR_BG;
    private int colorBarFg = WidgetProvider.DEF_COLOR_BARFG;
    private int colorBarBg = WidgetProvider.DEF_COLOR_BARBG;
    private int colorText = WidgetProvider.DEF_COLOR_TEXT;
    /**
     * Holds the raw template typed by the user; only WidgetProvider.getInfo(textInfo) is ever
     * displayed, and the raw form is what gets stored.
     */
    private String textInfo = WidgetProvider.DEF_TEXT_INFO;
    /**
     * Used with TextView.setTextSize(float), which treats the number as scaled pixels.
     */
    private int textSize = WidgetProvider.DEF_TEXT_SIZE;
    private int textFont = WidgetProvider.DEF_TEXT_FONT; // index into WidgetProvider.textFonts
    private int textStyle = WidgetProvider.DEF_TEXT_STYLE; // index into WidgetProvider.textStyleNames
    private int textGravity = WidgetProvider.DEF_TEXT_GRAVITY; // 0 - top left .. 8 - bottom right
    /**
     * Any negative value, not just -1, is replaced in onWindowFocusChanged by the text view's
     * measured size, so after the first focus both paddings hold pixel sizes and Apply stores
     * pixels.
     */
    private int textPaddingX = WidgetProvider.DEF_TEXT_PADDINGX; // text width; -1 means the current width
    private int textPaddingY = WidgetProvider.DEF_TEXT_PADDINGY; // text height; -1 means the current height
    /**
     * True stretches the bar image over the whole text frame; false wraps its height and centres
     * it vertically.
     */
    private boolean barFillHeight = WidgetProvider.DEF_BAR_FILLHEIGHT;
    /**
     * Kept at 1 or more, both when loaded and when the slider is moved, before it reaches
     * WidgetProvider.getProgress.
     */
    private int barHeight = WidgetProvider.DEF_BAR_HEIGHT; // fg/bar height
    /**
     * The four bar paddings and isReversed are passed, with both bar colours and barHeight, to
     * every WidgetProvider.getProgress call, so each change rebuilds the whole bar bitmap.
     */
    private int barPaddingL = WidgetProvider.DEF_BAR_PADDINGL;
    private int barPaddingR = WidgetProvider.DEF_BAR_PADDINGR;
    private int barPaddingT = WidgetProvider.DEF_BAR_PADDINGT;
    private int barPaddingB = WidgetProvider.DEF_BAR_PADDINGB;
    private boolean isReversed = WidgetProvider.DEF_REVERSED;
    /**
     * Loaded as any int, but the checkbox shows checked for every value other than 1; onBtnHack
     * itself only ever sets 1 or 2.
     */
    private int hackCoef = WidgetProvider.DEF_HACK_COEF; // Multiplier of the text width/height slider maximum.
    // 1 means no workaround used, 2 allows up to twice the widget size.
    /* UI */
    private ViewGroup mWidgetBg;
    /**
     * Preview widgets: mWidgetBg is the preview root, whose measured size bounds the sliders;
     * mWidgetFrame's gravity places the text; mWidgetImage shows the bar bitmap.
     */
    private ImageView mWidgetBgImage;
    private RelativeLayout mWidgetFrame;
    private TextView mWidgetText;
    private ImageView mWidgetImage;
    /**
     * Settings controls; the text views among them show the current value, drawn in its own size,
     * font, style or gravity.
     */
    private SeekBar mConfigBgImageAlpha;
    private ImageView mConfigBgImageImg;
    private TextView mConfigTextInfo;
    private TextView mConfigTextSize;
    private TextView mConfigTextFont;
    private TextView mConfigTextStyle;
    private TextView mConfigTextPos;
    private CompoundButton mConfigBarFillHeight;
    private SeekBar mConfigPaddingX;
    private SeekBar mConfigPaddingY;
    private SeekBar mConfigBarHeight;
    private SeekBar mConfigBarPadL;
    private SeekBar mConfigBarPadR;
    private SeekBar mConfigBarPadT;
    private SeekBar mConfigBarPadB;
    private CheckBox mConfigReversed;
    private CheckBox mConfigHack;
    /* EXTRAS */
    private AlphaPatternDrawable mAlphaBg;
    /**
     * Built in onCreate with the widget id and returned both when cancelled and when applied.
     */
    private Intent resultIntent;
    /**
     * Canvases kept on the swatch bitmaps shown as compound drawables, so the colour callbacks can
     * repaint those same bitmaps in place.
     */
    private Canvas cBg;
    private Canvas cBarFg;
    private Canvas cBarBg;
    private Canvas cText;
    private PrivacyHelper mPrivacyHelper;

    /**
     * Fires both on user taps and when setChecked in onCreate changes the state; the layout-param
     * choice here is repeated in onCreate, so both copies must be changed together.
     */
    private final CompoundButton.OnCheckedChangeListener onBarFillHeightChange = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            barFillHeight = isChecked;

            if (barFillHeight) {
                mWidgetImage.setLayoutParams(new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            } else {
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                mWidgetImage.setLayoutParams(lp);
            }
        }
    };
    /**
     * The fromUser guard stops setProgress and setMax calls made in code from feeding back into
     * the fields.
     */
    private final SeekBar.OnSeekBarChangeListener onBgImageAlphaChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            bgImageAlpha = progress;
            mWidgetBgImage.setAlpha(bgImageAlpha);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Slider progress is the text view width in pixels, written straight to the field and the
     * preview; setMax clamping the progress is ignored by the guard, so the field can keep a value
     * larger than the current maximum.
     */
    private final SeekBar.OnSeekBarChangeListener onPaddingXChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            textPaddingX = progress;

            mWidgetText.setWidth(textPaddingX);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Same as the width slider, for the text view height in pixels.
     */
    private final SeekBar.OnSeekBarChangeListener onPaddingYChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            textPaddingY = progress;

            mWidgetText.setHeight(textPaddingY);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * A slider position of 0 is raised to 1 before the bar is redrawn, so the slider can show 0
     * while the field holds 1.
     */
    private final SeekBar.OnSeekBarChangeListener onBarHeightChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            barHeight = progress;

            if (barHeight < 1) // Minimum bar height
            {
                barHeight = 1;
            }

            mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Left bar padding; like the other three padding sliders it stores the value and rebuilds the
     * bar bitmap with all current bar settings.
     */
    private final SeekBar.OnSeekBarChangeListener onBarPadLChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            barPaddingL = progress;

            mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Right bar padding, handled like the left one.
     */
    private final SeekBar.OnSeekBarChangeListener onBarPadRChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            barPaddingR = progress;

            mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Top bar padding; its slider range follows the preview height, set in onWindowFocusChanged.
     */
    private final SeekBar.OnSeekBarChangeListener onBarPadTChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            barPaddingT = progress;

            mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
    /**
     * Bottom bar padding, handled like the top one.
     */
    private final SeekBar.OnSeekBarChangeListener onBarPadBChange = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (!fromUser) {
                return;
            }

            barPaddingB = progress;

            mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * Validates the request, sets the default cancelled result, builds the swatches, binds the
     * views, loads the stored settings and pushes them into controls and preview. The sizes of
     * slider ranges wait for onWindowFocusChanged because views have no size yet.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.config);
        super.onCreate(savedInstanceState);

        // Get widget id requested by launcher
        Bundle extras = getIntent().getExtras();
        // Without extras there is no widget id, so the activity ends before any result intent or
        // UI state is built.
        if (extras == null) {
            Toast.makeText(this, R.string.config_error_extras, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A missing id yields INVALID_APPWIDGET_ID through the default argument and is handled the
        // same way as missing extras.
        mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Toast.makeText(this, R.string.config_error_id, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Make sure we can do battery info
        BatteryService.getInfo(this);

        // Result will be success only if the user applies the settings
        resultIntent = new Intent();
        // The widget id goes into the result now, so Back, Cancel or any finish other than Apply
        // reports RESULT_CANCELED for this widget.
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_CANCELED, resultIntent);

        // Get size of prominent buttons
        float density = getResources().getDisplayMetrics().density;
        // Converts 44 dp to pixels; with density 2.0 the buttons are 88 px and the checker cells 4
        // dp = 8 px.
        int bigButton = (int) (44 * density);
        mAlphaBg = new AlphaPatternDrawable((int) (4 * density));
        mAlphaBg.setBounds(0, 0, bigButton, bigButton);

        // Create buttons previews
        Bitmap bmBgI = Bitmap.createBitmap(bigButton, bigButton, Bitmap.Config.ARGB_8888);
        Bitmap bmB = Bitmap.createBitmap(bigButton, bigButton, Bitmap.Config.ARGB_8888);
        Bitmap bmBF = Bitmap.createBitmap(bigButton, bigButton, Bitmap.Config.ARGB_8888);
        Bitmap bmBB = Bitmap.createBitmap(bigButton, bigButton, Bitmap.Config.ARGB_8888);
        Bitmap bmT = Bitmap.createBitmap(bigButton, bigButton, Bitmap.Config.ARGB_8888);

        Canvas cBgI = new Canvas(bmBgI);
        cBg = new Canvas(bmB);
        cBarFg = new Canvas(bmBF);
        cBarBg = new Canvas(bmBB);
        cText = new Canvas(bmT);

        ((ImageView) findViewById(R.id.config_bgimage_img)).setImageBitmap(bmBgI);
        // setCompoundDrawables uses the drawable's own bounds, so each swatch needs setBounds
        // first or it would not show.
        BitmapDrawable bdB = new BitmapDrawable(getResources(), bmB);
        bdB.setBounds(0, 0, bigButton, bigButton);
        ((TextView) findViewById(R.id.config_bgcolor_txt)).setCompoundDrawables(null, null, bdB, null);
        BitmapDrawable bdBF = new BitmapDrawable(getResources(), bmBF);
        bdBF.setBounds(0, 0, bigButton, bigButton);
        ((TextView) findViewById(R.id.config_barfgcolor_txt)).setCompoundDrawables(null, null, bdBF, null);
        BitmapDrawable bdBB = new BitmapDrawable(getResources(), bmBB);
        bdBB.setBounds(0, 0, bigButton, bigButton);
        ((TextView) findViewById(R.id.config_barbgcolor_txt)).setCompoundDrawables(null, null, bdBB, null);
        BitmapDrawable bdT = new BitmapDrawable(getResources(), bmT);
        bdT.setBounds(0, 0, bigButton, bigButton);
        ((TextView) findViewById(R.id.config_textcolor_txt)).setCompoundDrawables(null, null, bdT, null);

        // UI elements
        mWidgetBg = (ViewGroup) findViewById(R.id.config_layout);
        mWidgetBgImage = (ImageView) findViewById(R.id.config_background);
        mWidgetFrame = (RelativeLayout) findViewById(R.id.config_textframe);
        mWidgetText = (TextView) findViewById(R.id.config_textview);
        mWidgetImage = (ImageView) findViewById(R.id.config_image);
        mConfigBgImageAlpha = (SeekBar) findViewById(R.id.config_bgimage_alpha);
        mConfigBgImageAlpha.setOnSeekBarChangeListener(onBgImageAlphaChange);
        mConfigBgImageImg = (ImageView) findViewById(R.id.config_bgimage_img);
        mConfigTextInfo = (TextView) findViewById(R.id.config_textinfo_text);
        mConfigTextSize = (TextView) findViewById(R.id.config_textsize_text);
        mConfigTextFont = (TextView) findViewById(R.id.config_textfont_text);
        mConfigTextStyle = (TextView) findViewById(R.id.config_textstyle_text);
        mConfigTextPos = (TextView) findViewById(R.id.config_textpos_text);
        mConfigBarFillHeight = (CompoundButton) findViewById(R.id.config_barfill_btn);
        mConfigBarFillHeight.setOnCheckedChangeListener(onBarFillHeightChange);
        mConfigPaddingX = (SeekBar) findViewById(R.id.config_textpadx);
        mConfigPaddingX.setOnSeekBarChangeListener(onPaddingXChange);
        mConfigPaddingY = (SeekBar) findViewById(R.id.config_textpady);
        mConfigPaddingY.setOnSeekBarChangeListener(onPaddingYChange);
        mConfigBarHeight = (SeekBar) findViewById(R.id.config_barheight);
        mConfigBarHeight.setOnSeekBarChangeListener(onBarHeightChange);
        mConfigBarPadL = (SeekBar) findViewById(R.id.config_barpadl);
        mConfigBarPadL.setOnSeekBarChangeListener(onBarPadLChange);
        mConfigBarPadR = (SeekBar) findViewById(R.id.config_barpadr);
        mConfigBarPadR.setOnSeekBarChangeListener(onBarPadRChange);
        mConfigBarPadT = (SeekBar) findViewById(R.id.config_barpadt);
        mConfigBarPadT.setOnSeekBarChangeListener(onBarPadTChange);
        mConfigBarPadB = (SeekBar) findViewById(R.id.config_barpadb);
        mConfigBarPadB.setOnSeekBarChangeListener(onBarPadBChange);
        mConfigReversed = (CheckBox) findViewById(R.id.config_reversed);
        mConfigHack = (CheckBox) findViewById(R.id.config_hack);

        // Load stored settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Keys are the widget id followed by the setting name, for example id 17 gives
        // "17_bgImage"; a missing key falls back to the WidgetProvider default, and onBtnApply
        // must use exactly the same names.
        bgImage = prefs.getInt(mAppWidgetId + "_bgImage", WidgetProvider.DEF_BACKGROUND);
        bgImageAlpha = prefs.getInt(mAppWidgetId + "_bgImageAlpha", WidgetProvider.DEF_BACKGROUND_ALPHA);
        colorBg = prefs.getInt(mAppWidgetId + "_colorBg", WidgetProvider.DEF_COLOR_BG);
        colorBarFg = prefs.getInt(mAppWidgetId + "_colorBarFg", WidgetProvider.DEF_COLOR_BARFG);
        colorBarBg = prefs.getInt(mAppWidgetId + "_colorBarBg", WidgetProvider.DEF_COLOR_BARBG);
        colorText = prefs.getInt(mAppWidgetId + "_colorText", WidgetProvider.DEF_COLOR_TEXT);
        textInfo = prefs.getString(mAppWidgetId + "_textInfo", WidgetProvider.DEF_TEXT_INFO);
        textSize = prefs.getInt(mAppWidgetId + "_textSize", WidgetProvider.DEF_TEXT_SIZE);
        textFont = prefs.getInt(mAppWidgetId + "_textFont", WidgetProvider.DEF_TEXT_FONT);
        textStyle = prefs.getInt(mAppWidgetId + "_textStyle", WidgetProvider.DEF_TEXT_STYLE);
        textGravity = prefs.getInt(mAppWidgetId + "_textGravity", WidgetProvider.DEF_TEXT_GRAVITY);
        textPaddingX = prefs.getInt(mAppWidgetId + "_textPaddingX", WidgetProvider.DEF_TEXT_PADDINGX);
        textPaddingY = prefs.getInt(mAppWidgetId + "_textPaddingY", WidgetProvider.DEF_TEXT_PADDINGY);
        barFillHeight = prefs.getBoolean(mAppWidgetId + "_barFillHeight", WidgetProvider.DEF_BAR_FILLHEIGHT);
        barHeight = prefs.getInt(mAppWidgetId + "_barHeight", WidgetProvider.DEF_BAR_HEIGHT);
        // A stored height below 1 is raised to the same minimum the slider enforces.
        if (barHeight < 1) {
            barHeight = 1; // Minimum bar height
        }
        barPaddingL = prefs.getInt(mAppWidgetId + "_barPaddingL", WidgetProvider.DEF_BAR_PADDINGL);
        barPaddingR = prefs.getInt(mAppWidgetId + "_barPaddingR", WidgetProvider.DEF_BAR_PADDINGR);
        barPaddingT = prefs.getInt(mAppWidgetId + "_barPaddingT", WidgetProvider.DEF_BAR_PADDINGT);
        barPaddingB = prefs.getInt(mAppWidgetId + "_barPaddingB", WidgetProvider.DEF_BAR_PADDINGB);
        isReversed = prefs.getBoolean(mAppWidgetId + "_isReversed", WidgetProvider.DEF_REVERSED);
        hackCoef = prefs.getInt(mAppWidgetId + "_hackCoef", WidgetProvider.DEF_HACK_COEF);

        // These checkboxes have no change listeners, so setting them here only changes what is
        // shown.
        mConfigReversed.setChecked(isReversed);
        mConfigHack.setChecked(hackCoef != 1);

        // bgImage is an index, turned into a drawable resource by
        // WidgetProvider.getBackgroundResource.
        mWidgetBgImage.setImageResource(WidgetProvider.getBackgroundResource(bgImage));
        mWidgetBgImage.setAlpha(bgImageAlpha);
        mConfigBgImageAlpha.setProgress(bgImageAlpha);
        mConfigBgImageImg.setImageResource(WidgetProvider.getBackgroundResource(bgImage));
        // Checker first, then the chosen image on top as the button's image, so a translucent
        // background image shows the checks.
        mAlphaBg.draw(cBgI);
        mConfigBgImageImg.setBackgroundDrawable(new BitmapDrawable(bmBgI));
        // Canvas.drawColor blends over what is already drawn, so each swatch shows its colour over
        // the checker; the order of the two calls matters.
        mAlphaBg.draw(cBg);
        cBg.drawColor(colorBg);
        mAlphaBg.draw(cBarFg);
        cBarFg.drawColor(colorBarFg);
        mAlphaBg.draw(cBarBg);
        cBarBg.drawColor(colorBarBg);
        mAlphaBg.draw(cText);
        cText.drawColor(colorText);

        // textFont and textStyle index WidgetProvider arrays directly, so stored values must lie
        // inside those arrays.
        mConfigTextInfo.setText(WidgetProvider.getInfo(textInfo));
        mConfigTextSize.setTextSize(textSize);
        mConfigTextSize.setText(Integer.toString(textSize));
        mConfigTextFont.setText(WidgetProvider.textFonts[textFont]);
        mConfigTextFont.setTypeface(WidgetProvider.getFont(textFont, Typeface.NORMAL));
        mConfigTextStyle.setText(WidgetProvider.textStyleNames[textStyle]);
        mConfigTextStyle.setTypeface(WidgetProvider.getFont(0, textStyle));
        mConfigTextPos.setGravity(WidgetProvider.getGravity(textGravity));

        mWidgetBg.setBackgroundColor(colorBg);
        mWidgetText.setTextColor(colorText);
        mWidgetText.setTextSize(textSize);
        mWidgetText.setTypeface(WidgetProvider.getFont(textFont, textStyle));
        mWidgetFrame.setGravity(WidgetProvider.getGravity(textGravity));
        mWidgetText.setText(WidgetProvider.getInfo(textInfo));
        mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));
        // Setting the button can fire onBarFillHeightChange; the branch below applies the same
        // layout either way so the preview also matches when the state did not change.
        mConfigBarFillHeight.setChecked(barFillHeight);
        if (barFillHeight) {
            mWidgetImage.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            mWidgetImage.setLayoutParams(lp);
        }
        // Left and right bar paddings keep a fixed 0..100 range, unlike top and bottom, which
        // follow the preview height.
        mConfigBarPadL.setProgress(barPaddingL);
        mConfigBarPadL.setMax(100);
        mConfigBarPadR.setProgress(barPaddingR);
        mConfigBarPadR.setMax(100);

        if (!PrivacyHelper.personalizedAdsAllowed(this)) {
            Bundle adExtras = new Bundle();
            adExtras.putString("npa", "1");
        }
        mPrivacyHelper = new PrivacyHelper(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop() {
        // Ping BatteryService
        BatteryService.ping(this);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds the menu holding the privacy entries handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Privacy and revoke items open PrivacyHelper dialogs and are consumed; any other item goes to
     * the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_privacy:
                PrivacyHelper.showPolicyDialog(this);
                return true;
            case R.id.menu_revoke:
                PrivacyHelper.showRevokeDialog(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the window regains focus, including after every dialog closes, so slider
     * maxima are re-read from the current preview size each time. Example: preview 300 px wide
     * with hackCoef 2 gives a width range of 0..600.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!hasFocus) {
            return;
        }

        // The preview sizes are read here, once the layout is shown; negative
        // text sizes are replaced by the current ones.

        mConfigPaddingX.setMax(mWidgetBg.getWidth() * hackCoef);
        // A negative width is replaced by the text view's measured width; after that the field is
        // non-negative, so later focus changes just reapply it.
        if (textPaddingX < 0) {
            textPaddingX = mWidgetText.getWidth();
        } else {
            mWidgetText.setWidth(textPaddingX);
        }
        mConfigPaddingX.setProgress(textPaddingX);

        mConfigPaddingY.setMax(mWidgetBg.getHeight() * hackCoef);
        if (textPaddingY < 0) {
            textPaddingY = mWidgetText.getHeight();
        } else {
            mWidgetText.setHeight(textPaddingY);
        }
        mConfigPaddingY.setProgress(textPaddingY);

        // Bar height and top and bottom paddings range up to the preview height and are not scaled
        // by hackCoef.
        mConfigBarHeight.setMax(mWidgetBg.getHeight());
        mConfigBarHeight.setProgress(barHeight);

        mConfigBarPadT.setMax(mWidgetBg.getHeight());
        mConfigBarPadT.setProgress(barPaddingT);

        mConfigBarPadB.setMax(mWidgetBg.getHeight());
        mConfigBarPadB.setProgress(barPaddingB);
    }

    /* UI callbacks */
    public void onBtnCancel(View v) {
        finish();
    }

    /**
     * Saves all 21 settings under the same keys onCreate reads, redraws the widget through
     * WidgetProvider and returns RESULT_OK. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so reads in this process that follow see the new values.
     */
    public void onBtnApply(View v) {
        Context context;
        AppWidgetManager manager;
        SharedPreferences.Editor prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();

        prefs.putInt(mAppWidgetId + "_bgImage", bgImage);
        prefs.putInt(mAppWidgetId + "_bgImageAlpha", bgImageAlpha);
        prefs.putInt(mAppWidgetId + "_colorBg", colorBg);
        prefs.putInt(mAppWidgetId + "_colorBarFg", colorBarFg);
        prefs.putInt(mAppWidgetId + "_colorBarBg", colorBarBg);
        prefs.putInt(mAppWidgetId + "_colorText", colorText);
        prefs.putString(mAppWidgetId + "_textInfo", textInfo);
        prefs.putInt(mAppWidgetId + "_textSize", textSize);
        prefs.putInt(mAppWidgetId + "_textFont", textFont);
        prefs.putInt(mAppWidgetId + "_textStyle", textStyle);
        prefs.putInt(mAppWidgetId + "_textGravity", textGravity);
        prefs.putInt(mAppWidgetId + "_textPaddingX", textPaddingX);
        prefs.putInt(mAppWidgetId + "_textPaddingY", textPaddingY);
        prefs.putBoolean(mAppWidgetId + "_barFillHeight", barFillHeight);
        prefs.putInt(mAppWidgetId + "_barHeight", barHeight);
        prefs.putInt(mAppWidgetId + "_barPaddingL", barPaddingL);
        prefs.putInt(mAppWidgetId + "_barPaddingR", barPaddingR);
        prefs.putInt(mAppWidgetId + "_barPaddingT", barPaddingT);
        prefs.putInt(mAppWidgetId + "_barPaddingB", barPaddingB);
        prefs.putBoolean(mAppWidgetId + "_isReversed", isReversed);
        prefs.putInt(mAppWidgetId + "_hackCoef", hackCoef);

        prefs.apply();

        context = getApplicationContext();
        manager = AppWidgetManager.getInstance(context);
        WidgetProvider.updateWidget(context, manager, mAppWidgetId);

        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Lists WidgetProvider.backgroundImages as drawable resource ids, each row showing only its
     * picture with the text cleared; the current choice is checked by index.
     */
    public void onBtnBgImage(View v) {
        ListAdapter adapter;

        adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, WidgetProvider.backgroundImages) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                TextView text;

                view = super.getView(position, convertView, parent);
                text = (TextView) view.findViewById(android.R.id.text1);
                text.setCompoundDrawablesWithIntrinsicBounds(WidgetProvider.backgroundImages[position], 0, 0, 0);
                text.setText(null);

                return view;
            }
        };

        new AlertDialog.Builder(this).setTitle(R.string.config_pick_bgimage).setNegativeButton(R.string.btn_cancel, null).setSingleChoiceItems(adapter, bgImage, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The row position, not the resource id, is stored, and getBackgroundResource
                // turns it back into a drawable.
                bgImage = which;

                mWidgetBgImage.setImageResource(WidgetProvider.getBackgroundResource(bgImage));

                mConfigBgImageImg.setImageResource(WidgetProvider.getBackgroundResource(bgImage));

                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Cancel has no listener and so just closes the picker; only Apply copies the picked colour
     * into the field, repaints the swatch and updates the preview background.
     */
    public void onBtnBgColor(View v) {
        final ColorPickerDialog dlg = new ColorPickerDialog(this, colorBg);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), (OnClickListener) null);
        dlg.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_apply), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                colorBg = dlg.getColor();

                mAlphaBg.draw(cBg);
                cBg.drawColor(colorBg);

                mWidgetBg.setBackgroundColor(colorBg);
            }
        });
        dlg.setAlphaSliderVisible(true);
        dlg.show();
    }

    /**
     * Same pattern for the bar colour; Apply rebuilds the whole bar bitmap with the new foreground
     * colour.
     */
    public void onBtnBarFgColor(View v) {
        final ColorPickerDialog dlg = new ColorPickerDialog(this, colorBarFg);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), (OnClickListener) null);
        dlg.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_apply), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                colorBarFg = dlg.getColor();

                mAlphaBg.draw(cBarFg);
                cBarFg.drawColor(colorBarFg);

                mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));
            }
        });
        dlg.setAlphaSliderVisible(true);
        dlg.show();
    }

    /**
     * Same pattern for the bar background colour, which also feeds getProgress.
     */
    public void onBtnBarBgColor(View v) {
        final ColorPickerDialog dlg = new ColorPickerDialog(this, colorBarBg);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), (OnClickListener) null);
        dlg.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_apply), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                colorBarBg = dlg.getColor();

                mAlphaBg.draw(cBarBg);
                cBarBg.drawColor(colorBarBg);

                mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));
            }
        });
        dlg.setAlphaSliderVisible(true);
        dlg.show();
    }

    /**
     * Same pattern for the text colour, which only recolours the preview text.
     */
    public void onBtnTextColor(View v) {
        final ColorPickerDialog dlg = new ColorPickerDialog(this, colorText);
        dlg.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.btn_cancel), (OnClickListener) null);
        dlg.setButton(Dialog.BUTTON_POSITIVE, getString(R.string.btn_apply), new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                colorText = dlg.getColor();

                mAlphaBg.draw(cText);
                cText.drawColor(colorText);

                mWidgetText.setTextColor(colorText);
            }
        });
        dlg.setAlphaSliderVisible(true);
        dlg.show();
    }

    /**
     * Edits the raw template; Apply stores the text as typed and shows the getInfo expansion both
     * on the button and in the preview.
     */
    public void onBtnTextInfo(View v) {
        final EditText input;
        final AlertDialog dlg;

        input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setText(textInfo);

        dlg = new AlertDialog.Builder(this).setTitle(R.string.config_pick_info).setMessage(R.string.config_pick_info_text).setView(input).setNegativeButton(R.string.btn_cancel, null).setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String out;

                textInfo = input.getText().toString();
                out = WidgetProvider.getInfo(textInfo);

                mConfigTextInfo.setText(out);
                mWidgetText.setText(out);
            }
        }).create();

        // When the field gains focus the dialog window is told to keep the soft keyboard visible;
        // the window can be null, so it is checked first.
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Window wnd;

                if (!hasFocus) {
                    return;
                }

                wnd = dlg.getWindow();
                if (wnd != null) {
                    wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dlg.show();
    }

    /**
     * Edits the text size as a number and applies it to both the size label and the preview text.
     */
    public void onBtnTextSize(View v) {
        final EditText input;
        final AlertDialog dlg;

        input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(Integer.toString(textSize));

        dlg = new AlertDialog.Builder(this).setTitle(R.string.config_pick_size).setView(input).setNegativeButton(R.string.btn_cancel, null).setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Empty or unparsable input, including numbers beyond int range, falls back to
                // DEF_TEXT_SIZE; an entry of 0 parses and is kept as 0.
                try {
                    textSize = Integer.parseInt(input.getText().toString());
                } catch (Exception e) {
                    textSize = WidgetProvider.DEF_TEXT_SIZE;
                }

                mConfigTextSize.setTextSize(textSize);
                mConfigTextSize.setText(Integer.toString(textSize));

                mWidgetText.setTextSize(textSize);
            }
        }).create();

        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Window wnd;

                if (!hasFocus) {
                    return;
                }

                wnd = dlg.getWindow();
                if (wnd != null) {
                    wnd.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        dlg.show();
    }

    /**
     * Each font name is drawn in its own face at normal style, and the row position chosen is
     * stored as textFont.
     */
    public void onBtnTextFont(View v) {
        ListAdapter adapter;

        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, WidgetProvider.textFonts) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                TextView text;

                view = super.getView(position, convertView, parent);
                text = (TextView) view.findViewById(android.R.id.text1);
                text.setText(WidgetProvider.textFonts[position]);
                text.setTypeface(WidgetProvider.getFont(position, Typeface.NORMAL));

                return view;
            }
        };

        new AlertDialog.Builder(this).setTitle(R.string.config_pick_style).setNegativeButton(R.string.btn_cancel, null).setSingleChoiceItems(adapter, textFont, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                textFont = which;

                // The preview combines the new font with the current style, while the button label
                // shows the font with normal style only.
                mWidgetText.setTypeface(WidgetProvider.getFont(textFont, textStyle));

                mConfigTextFont.setText(WidgetProvider.textFonts[which]);
                mConfigTextFont.setTypeface(WidgetProvider.getFont(textFont, Typeface.NORMAL));

                dialog.dismiss();
            }
        }).show();
    }

    /**
     * WidgetProvider.textStyles only supplies the row count; rows show textStyleNames[position] in
     * font 0, and the chosen row position is what gets stored, not the array value.
     */
    public void onBtnTextStyle(View v) {
        ListAdapter adapter;

        adapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, WidgetProvider.textStyles) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view;
                TextView text;

                view = super.getView(position, convertView, parent);
                text = (TextView) view.findViewById(android.R.id.text1);
                text.setText(WidgetProvider.textStyleNames[position]);
                text.setTypeface(WidgetProvider.getFont(0, position));

                return view;
            }
        };

        new AlertDialog.Builder(this).setTitle(R.string.config_pick_style).setNegativeButton(R.string.btn_cancel, null).setSingleChoiceItems(adapter, textStyle, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                textStyle = which;

                mWidgetText.setTypeface(WidgetProvider.getFont(textFont, textStyle));

                mConfigTextStyle.setText(WidgetProvider.textStyleNames[which]);
                mConfigTextStyle.setTypeface(WidgetProvider.getFont(0, textStyle));

                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Shows a 3x3 grid of toggle buttons whose array order top-left, top-middle, top-right,
     * middle-left and so on matches gravity indices 0..8; for example middle-right is index 5.
     */
    public void onBtnTextPos(View v) {
        final ToggleButton gravityButtons[];
        View.OnClickListener clickListener;
        LinearLayout posbuttons;

        // Get layout
        posbuttons = (LinearLayout) (this.getLayoutInflater().inflate(R.layout.position, null));

        // Get buttons
        gravityButtons = new ToggleButton[]{(ToggleButton) posbuttons.findViewById(R.id.position_tl), (ToggleButton) posbuttons.findViewById(R.id.position_tm),
                (ToggleButton) posbuttons.findViewById(R.id.position_tr), (ToggleButton) posbuttons.findViewById(R.id.position_ml), (ToggleButton) posbuttons.findViewById(R.id.position_mm),
                (ToggleButton) posbuttons.findViewById(R.id.position_mr), (ToggleButton) posbuttons.findViewById(R.id.position_bl), (ToggleButton) posbuttons.findViewById(R.id.position_bm),
                (ToggleButton) posbuttons.findViewById(R.id.position_br)};

        // Mark current position
        if (textGravity >= 0 && textGravity < gravityButtons.length) {
            gravityButtons[textGravity].setChecked(true);
        }

        // Only one button can be checked at a time
        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (ToggleButton button : gravityButtons) {
                    button.setChecked(false);
                }

                ((ToggleButton) v).setChecked(true);
            }
        };

        for (ToggleButton button : gravityButtons) {
            button.setOnClickListener(clickListener);
        }

        // Show dialog
        new AlertDialog.Builder(this).setTitle(R.string.config_pick_pos).setView(posbuttons).setNegativeButton(R.string.btn_cancel, null).setPositiveButton(R.string.btn_apply, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                int i;

                // The index of the first checked button becomes the gravity; if none is checked
                // the loop ends at gravityButtons.length, 9, and that value is stored and passed
                // to getGravity.
                for (i = 0; i < gravityButtons.length; i++) {
                    if (gravityButtons[i].isChecked()) {
                        break;
                    }
                }

                textGravity = i;
                mConfigTextPos.setGravity(WidgetProvider.getGravity(textGravity));

                mWidgetFrame.setGravity(WidgetProvider.getGravity(textGravity));
            }
        }).show();
    }

    /**
     * Only flips the button; the preview work happens in onBarFillHeightChange, which the flip
     * triggers.
     */
    public void onBtnBarFillHeight(View v) {
        mConfigBarFillHeight.setChecked(!mConfigBarFillHeight.isChecked());
    }

    /**
     * Computes the new value as the opposite of the checkbox's current state, redraws the bar,
     * then sets the checkbox to match; it expects the checkbox still to show the old state when
     * called.
     */
    public void onBtnReversed(View v) {
        isReversed = !mConfigReversed.isChecked();

        mWidgetImage.setImageBitmap(WidgetProvider.getProgress(colorBarFg, colorBarBg, barHeight, barPaddingL, barPaddingR, barPaddingT, barPaddingB, isReversed));

        // Reverse the checkbox
        mConfigReversed.setChecked(isReversed);
    }

    /**
     * A tap on the checkbox has already toggled it, so it is flipped back first; onBtnReversed
     * then sees the old state. Example: box unchecked, tap checks it, this unchecks it,
     * onBtnReversed sets true and checks it.
     */
    public void onChkReversed(View v) {
        // Reverse the checkbox
        mConfigReversed.setChecked(!mConfigReversed.isChecked());

        onBtnReversed(v);
    }

    /**
     * Enabling asks for confirmation first and changes nothing if cancelled; disabling happens at
     * once. Both paths reset the maxima from the preview size and then reapply the stored
     * paddings, so the sliders reflect the new range.
     */
    public void onBtnHack(View v) {
        // Increase the maximum possible text width/height so that too wide/tall
        // items can still be positioned.
        if (!mConfigHack.isChecked()) {
            new AlertDialog.Builder(this).setTitle(R.string.config_enable_hack).setMessage(R.string.config_enable_hack_desc).setNegativeButton(R.string.btn_cancel, null)
                    .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            hackCoef = 2;

                            mConfigHack.setChecked(true);

                            mConfigPaddingX.setMax(mWidgetBg.getWidth() * hackCoef);
                            mConfigPaddingY.setMax(mWidgetBg.getHeight() * hackCoef);
                            // setProgress clamps to the new maximum without touching the fields,
                            // because the listeners ignore changes not made by the user; a width
                            // larger than the range stays stored as is.
                            mConfigPaddingX.setProgress(textPaddingX);
                            mConfigPaddingY.setProgress(textPaddingY);
                        }
                    }).show();
        } else {
            hackCoef = 1;

            mConfigHack.setChecked(false);

            mConfigPaddingX.setMax(mWidgetBg.getWidth() * hackCoef);
            mConfigPaddingY.setMax(mWidgetBg.getHeight() * hackCoef);
            mConfigPaddingX.setProgress(textPaddingX);
            mConfigPaddingY.setProgress(textPaddingY);
        }
    }

    /**
     * Same undo-then-delegate pattern as onChkReversed, so onBtnHack sees the checkbox state from
     * before the tap.
     */
    public void onChkHack(View v) {
        // Reverse the checkbox
        mConfigHack.setChecked(!mConfigHack.isChecked());

        onBtnHack(v);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
