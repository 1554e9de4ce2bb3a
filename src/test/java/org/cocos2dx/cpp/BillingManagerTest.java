/*
 * Drives BillingManager against the stubbed BillingClient and checks the status and message fields
 * it exposes. Each test launches afresh and calls idle after each request, because the store
 * answers only on the main looper.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.AppActivityTest.idle;
import static org.cocos2dx.cpp.AppActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import org.cocos2dx.cpp.BillingManager.connectStatusTypes;
import org.cocos2dx.cpp.BillingManager.purchaseStatusTypes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
    static final String CRISTAL1 = "com.manodio.swatandzombiess2.cristal1";
    static final String SLOT1 = "com.manodio.swatandzombiess2.slot1";

    @Test
    public void buyingAConsumableIsCanceledUnpaidFailsOnErrorAndIsConsumedWhenPaid() throws Exception {
        BillingManager billing = BillingManager.getInstance(launch(null));
        // An id outside the queried products gives null.
        assertNull(billing.purchase("com.manodio.swatandzombiess2.unknown"));

        billing.purchase(CRISTAL1);
        // The status turns connecting at once; the store's answer lands only at the next idle.
        assertEquals(purchaseStatusTypes.connecting, billing.purchaseStatus);
        idle();
        // Unpaid, the store answers USER_CANCELED, which becomes canceled, with the store's debug
        // message copied.
        assertEquals(purchaseStatusTypes.canceled, billing.purchaseStatus);
        assertEquals("The purchase was not paid", billing.message);

        // 6 is Play Billing's ERROR code; fed to the listener directly, it gives fail and copies
        // the message.
        int error = 6;
        billing.onPurchasesUpdated(new BillingResult(error, "Fatal error"), null);
        assertEquals(purchaseStatusTypes.fail, billing.purchaseStatus);
        assertEquals("Fatal error", billing.message);

        BillingClient.payForTests(true);
        billing.purchase(CRISTAL1);
        idle();
        assertEquals(purchaseStatusTypes.succeed, billing.purchaseStatus);
        billing.queryPurchase();
        idle();
        // After a paid buy the consumable is no longer owned, so the manager consumed it.
        assertTrue(billing.queryPurchaseList.isEmpty());

        // An unknown token makes the store answer ITEM_NOT_OWNED, which shows as fail.
        billing.consume("a token nobody owns");
        idle();
        assertEquals(purchaseStatusTypes.fail, billing.purchaseStatus);
    }

    @Test
    public void aPaidNonConsumableIsAcknowledgedAndRestored() throws Exception {
        BillingManager billing = BillingManager.getInstance(launch(null));
        BillingClient.payForTests(true);
        billing.purchase(SLOT1);
        idle();
        assertEquals(purchaseStatusTypes.succeed, billing.purchaseStatus);

        billing.queryPurchase();
        idle();
        // The non-consumable stays owned, and the store's flag shows that the manager acknowledged
        // it.
        assertEquals(1, billing.queryPurchaseList.size());
        assertEquals(SLOT1, billing.queryPurchaseList.get(0).getProducts().get(0));
        assertTrue(billing.queryPurchaseList.get(0).isAcknowledged());
    }

    @Test
    public void lostServiceIsRetriedUntilMaxTries() throws Exception {
        BillingManager billing = BillingManager.getInstance(launch(null));
        // Nulling the details checks that a reconnect queries the products again.
        billing.productDetails = null;
        billing.onBillingServiceDisconnected();
        // A disconnect only posts a retry, so the status reads waiting until idle runs it.
        assertEquals(connectStatusTypes.waiting, billing.connectStatus);
        idle();
        assertEquals(connectStatusTypes.connected, billing.connectStatus);
        assertEquals(22, billing.productDetails.size());

        int billingUnavailable = 3;
        // 3 is Play Billing's BILLING_UNAVAILABLE code; a failed setup is retried the same way.
        billing.onBillingSetupFinished(new BillingResult(billingUnavailable, "Billing is unavailable"));
        assertEquals(connectStatusTypes.waiting, billing.connectStatus);
        idle();
        assertEquals(connectStatusTypes.connected, billing.connectStatus);

        billing.onBillingServiceDisconnected();
        idle();
        // Here the retries are used up: no reconnect follows, and the manager stays disconnected
        // with its give-up message.
        assertEquals(connectStatusTypes.disconnected, billing.connectStatus);
        assertEquals("Fail to connect...", billing.message);
    }
}
