// Plays Unity's part for the plug-in under Robolectric, as the game's C# calls it.
// Start: mvn -q test -Dtest=UnityHostExample
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brasavan.iab.Tcfv2;
import com.brasavan.inapp.Billing;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void run()
    {
        // Sends android.util.Log output to the console, so the lines UnityPlayer logs under the
        // tag Unity, one per message to the game, appear with the printed output.
        ShadowLog.stream = System.out;
        // printConsent reads the default preferences of this same activity, so it has to be set
        // before anything below runs.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        Billing billing = new Billing();
        billing.AddInappSku("coins_100");
        billing.AddInappSku("coins_500");
        billing.AddSubSku("vip_monthly");
        // Store answers are posted to the main looper and run only when idle() advances it, so
        // each group of calls is followed by idle().
        billing.Init();
        idle();
        billing.Buy("coins_100");
        billing.Buy("vip_monthly");
        // The store is never made paid here; BillingTest shows that a purchase then ends in
        // BuyFailed and that an unregistered id sends nothing.
        billing.Buy("never_added");
        idle();

        Tcfv2 tcf = new Tcfv2();
        tcf.EnableGDPR();
        printConsent();
        tcf.DisableGDPR();
        printConsent();
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static void printConsent()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
        // -1 and null show a key that was never written.
        System.out.println("IABTCF_gdprApplies=" + prefs.getInt("IABTCF_gdprApplies", -1)
                + " IABTCF_TCString=" + prefs.getString("IABTCF_TCString", null));
    }
}
