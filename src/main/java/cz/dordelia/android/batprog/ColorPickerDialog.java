/*
 * Builds a dialog with a preview swatch drawn over an AlphaPatternDrawable checker, plus one 0–255
 * slider for each byte of an ARGB int. Each slider starts at its byte of the initial colour. Any
 * slider move rebuilds the whole colour from all four sliders and repaints the swatch, so getColor
 * always matches what the sliders show. The alpha row stays hidden until
 * setAlphaSliderVisible(true) is called.
 */
package cz.dordelia.android.batprog;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Picks a colour with one slider for each of its alpha, red, green and blue parts, and shows the
 * colour as it stands over a checker.
 */
public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {

	private static final String[] channels = {"A", "R", "G", "B"};
	/**
	 * Bit offset of each channel, matched to channels by index: for 0x8020FFFF the R slider gets
	 * (0x8020FFFF >>> 16) & 0xFF = 0x20.
	 */
	private static final int[] shifts = {24, 16, 8, 0};

	private final SeekBar[] sliders = new SeekBar[channels.length];
	private final View alphaRow;
	private final ColorDrawable swatch;
	private int color;

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		color = initialColor;

		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (16 * density);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(padding, padding, padding, padding);

		// the picked colour over the checker
		swatch = new ColorDrawable(color);
		ImageView preview = new ImageView(context);
		preview.setBackgroundDrawable(new AlphaPatternDrawable((int) (4 * density)));
		preview.setScaleType(ImageView.ScaleType.FIT_XY);
		preview.setImageDrawable(swatch);
		layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));

		for (int i = 0; i < channels.length; i++) {
			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			TextView label = new TextView(context);
			label.setText(channels[i]);
			row.addView(label);
			sliders[i] = new SeekBar(context);
			sliders[i].setMax(255);
			sliders[i].setProgress((color >>> shifts[i]) & 0xFF);
			sliders[i].setOnSeekBarChangeListener(this);
			row.addView(sliders[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			layout.addView(row);
		}
		// sliders[0] is alpha, so its row is hidden by default. The hidden slider keeps its
		// progress, so the initial alpha still goes into every rebuilt colour.
		alphaRow = (View) sliders[0].getParent();
		alphaRow.setVisibility(View.GONE);

		setView(layout);
	}

	public void setAlphaSliderVisible(boolean visible) {
		alphaRow.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public int getColor() {
		return color;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Rebuilds from every slider rather than only the moved one. Alpha shifted by 24 can make
		// the int negative, which still holds the right ARGB bits.
		color = 0;
		for (int i = 0; i < channels.length; i++) {
			color |= sliders[i].getProgress() << shifts[i];
		}
		swatch.setColor(color);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
