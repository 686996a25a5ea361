/*
 * Drives Billing as Unity would and checks what the game is told, through the messages UnityPlayer
 * logs under the tag Unity. Each test resets the shared static store with PlayStoreSwitch, sets a
 * fresh activity and registers one one-time product, coins, and one subscription, vip. Store
 * answers are posted to the main looper, so every call is followed by idleFor before anything is
 * asserted. PlayStoreSwitch also seeds owned purchases and lets the tests see what was
 * acknowledged or consumed.
 */
package com.brasavan.inapp;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PlayStoreSwitch;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    private Billing billing;

    @Before
    public void setUp()
    {
        // Must come first: paid and owned are static, so a paid store or a purchase left by an
        // earlier test would leak into this one.
        PlayStoreSwitch.reset();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        billing = new Billing();
        billing.AddInappSku("coins");
        billing.AddSubSku("vip");
    }

    /**
     * Advances the main looper's clock so posted and delayed callbacks run; too short a wait
     * leaves later messages unsent.
     */
    private static void idleFor(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Collects, in the order they were sent, the messages UnityPlayer logged.
     */
    private static List<String> unityMessages()
    {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
        {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void initSendsNoRestoreWhenTheStoreOwnsNothing()
    {
        billing.Init();
        idleFor(1);
        // Exactly one message is expected for an empty store.
        assertEquals(List.of("IAP.NoRestore()"), unityMessages());
    }

    @Test
    public void initRestoresOwnedProductsAndConsumesOnlyTheOneTimeOne()
    {
        PlayStoreSwitch.own("coins", BillingClient.ProductType.INAPP);
        PlayStoreSwitch.own("vip", BillingClient.ProductType.SUBS);
        billing.Init();
        idleFor(1);
        List<String> messages = unityMessages();
        assertEquals(2, messages.size());
        // Order isn't checked, only that both restores arrive and nothing else does.
        assertTrue(messages.containsAll(List.of("IAP.Restore(coins)", "IAP.Restore(vip)")));
        // The test expects a restore to consume the one-time coins, removing it from the store,
        // while the vip subscription stays owned.
        assertNull(PlayStoreSwitch.owned("coins"));
        assertNotNull(PlayStoreSwitch.owned("vip"));
    }

    @Test
    public void buyFailsInAnUnpaidStoreAndSendsNothingForAnUnknownId()
    {
        billing.Init();
        idleFor(1);
        // never_added was never registered, so the expected list holds no message for it; coins
        // ends in BuyFailed because the unpaid store cancels the flow.
        billing.Buy("never_added");
        billing.Buy("coins");
        idleFor(3);
        assertEquals(List.of("IAP.NoRestore()", "IAP.BuyFailed()"), unityMessages());
    }

    @Test
    public void buyOfAOneTimeProductIsAcknowledgedThenConsumedAfterTheDelay()
    {
        PlayStoreSwitch.setPaid();
        billing.Init();
        idleFor(1);
        billing.Buy("coins");
        // One second is enough for BuySuccess and the acknowledgement but not for the consume,
        // which the test sees only after two more seconds.
        idleFor(1);
        assertEquals(List.of("IAP.NoRestore()", "IAP.BuySuccess(coins)"), unityMessages());
        assertTrue(PlayStoreSwitch.owned("coins").isAcknowledged());
        idleFor(2);
        assertNull(PlayStoreSwitch.owned("coins"));
    }

    @Test
    public void buyOfASubscriptionGoesThroughItsOfferToken()
    {
        PlayStoreSwitch.setPaid();
        billing.Init();
        idleFor(1);
        // vip goes through BillingClient's offer-token check in launchBillingFlow; a wrong token
        // would give DEVELOPER_ERROR there instead of a flow.
        billing.Buy("vip");
        idleFor(3);
        assertEquals(List.of("IAP.NoRestore()", "IAP.BuySuccess(vip)"), unityMessages());
    }
}
