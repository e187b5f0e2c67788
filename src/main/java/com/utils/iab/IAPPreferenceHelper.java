/*
 * Keeps the purchased SKU list as one string in the "preferences" SharedPreferences, encrypted by
 * SecurityUtils with the app's package name as key, and reads it back. saveSKUS writes it, getSKUs
 * returns it decrypted, and isPro decrypts it and checks it for IABConstants.IAB_UNLOCK_PRO_SKU.
 * Every failure is logged, then saveSKUS does nothing further, getSKUs returns null and isPro
 * returns false.
 */
package com.utils.iab;

import android.content.Context;
import android.content.SharedPreferences;

import com.calsalin.repost.helpers.Utils;

public class IAPPreferenceHelper {

	private static String PREFERENCE_SKUS = "skus";
	
	public static void saveSKUS(Context context, String value) {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"preferences", 0);
			SharedPreferences.Editor editor = settings.edit();

			// A null value clears the stored string, so getSKUs then returns null and isPro
			// returns false.
			if (value != null)
				editor.putString(PREFERENCE_SKUS, SecurityUtils.encryptString(value, context.getPackageName()));
			else
				editor.putString(PREFERENCE_SKUS, null);

			// Commit the edits!
			editor.commit();

		} catch (Exception e) {
			Utils.log("Failed to saveSKUS:" + Utils.getErrorMessage(e));
		}
	}

	public static String getSKUs(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"preferences", 0);
			String val = settings.getString(PREFERENCE_SKUS, null);
			if (val == null || val.equalsIgnoreCase(""))
				return null;
			else
				return SecurityUtils.decryptString(settings.getString(PREFERENCE_SKUS, null), context.getPackageName());

		} catch (Exception e) {
			Utils.log("Failed to getSKUS:" + Utils.getErrorMessage(e));
			return null;
		}
	}
	
	public static boolean isPro(Context context) {
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"preferences", 0);
			String val = settings.getString(PREFERENCE_SKUS, null);
			if (val == null || val.equalsIgnoreCase("")) {
				return false;
			} else {
				val = SecurityUtils.decryptString(val, context.getPackageName());
				// A substring test: any decrypted value containing "unlockpro" anywhere counts as
				// pro.
				if(val.contains(IABConstants.IAB_UNLOCK_PRO_SKU)) {
					return true;
				}
				else {
					return false;
				}
			}

		} catch (Exception e) {
			Utils.log("Failed to isPro" + Utils.getErrorMessage(e));
			return false;
		}
	}	
}
