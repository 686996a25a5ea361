/*
 * Stores a fixed IAB TCF v2 consent state for the running Unity app in the app's default
 * SharedPreferences, where consent-reading SDKs look it up. EnableGDPR writes gdprApplies 1 with
 * one fixed TC string, and DisableGDPR writes 0 with another.
 */
package com.brasavan.iab;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

public class Tcfv2
{
    public void EnableGDPR()
    {
        SetGdprApplies(1, TCF2_CONSENT_GIVEN);
    }

    public void DisableGDPR()
    {
        SetGdprApplies(0, TCF2_CONSENT_NOT_GIVEN);
    }

    private static String TCF2_CONSENT_GIVEN = "COwJDpQOwJDpQIAAAAENAPCgAAAAAAAAAAAAAxQAQAtgAAAA";
    private static String TCF2_CONSENT_NOT_GIVEN = "COwJDpQOwJDpQIAAAAENAPCgAAAAAAAAAAAAAxQAgAsABiAAAAAA";

    /**
     * Writes two keys through two separate editors, each applied asynchronously, so the two values
     * are not committed together. Calling this before Unity has a current activity throws a
     * NullPointerException.
     */
    private void SetGdprApplies(final Integer gdprApplies, final String consentString)
    {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        sharedPrefs.edit().putInt("IABTCF_gdprApplies", gdprApplies).apply();
        sharedPrefs.edit().putString("IABTCF_TCString", consentString).apply();
    }
}
