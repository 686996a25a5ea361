/*
 * Checks that Tcfv2 writes the IABTCF_ keys into the default SharedPreferences of Unity's current
 * activity. After EnableGDPR it expects gdprApplies 1 with one exact TC string, and after
 * DisableGDPR it expects 0 with a different string.
 */
package com.brasavan.iab;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Tcfv2Test
{
    @Test
    public void gdprConsentIsWrittenThenWithdrawn()
    {
        // Set before Tcfv2 is created, and prefs below are this same activity's default
        // preferences, where the test expects both keys.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        Tcfv2 tcf = new Tcfv2();

        tcf.EnableGDPR();
        assertEquals(1, prefs.getInt("IABTCF_gdprApplies", -1));
        assertEquals("COwJDpQOwJDpQIAAAAENAPCgAAAAAAAAAAAAAxQAQAtgAAAA", prefs.getString("IABTCF_TCString", null));

        // DisableGDPR overwrites both keys rather than removing them, so the -1 and null defaults
        // never show.
        tcf.DisableGDPR();
        assertEquals(0, prefs.getInt("IABTCF_gdprApplies", -1));
        assertEquals("COwJDpQOwJDpQIAAAAENAPCgAAAAAAAAAAAAAxQAgAsABiAAAAAA", prefs.getString("IABTCF_TCString", null));
    }
}
