/*
 * A plain stand-in for the maker's consent library, which no registry serves: it keeps the ad
 * consent in the app's preferences, never gives it, and shows the policy and revoke dialogs.
 */
package cz.dordelia.android.library.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;

public class PrivacyHelper {

	private static final String PREF_CONSENT = "privacy_personalizedAds";

	public PrivacyHelper(Activity activity) {
		// the stand-in asks for no consent
	}

	public static boolean personalizedAdsAllowed(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_CONSENT, false);
	}

	public static void showPolicyDialog(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Privacy policy")
				.setMessage("This app keeps the settings of each widget on this device only. It sends nothing anywhere.")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	public static void showRevokeDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle("Revoke consent")
				.setMessage("Revoke your consent to personalized ads?")
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						PreferenceManager.getDefaultSharedPreferences(activity).edit().remove(PREF_CONSENT).apply();
					}
				})
				.show();
	}
}
