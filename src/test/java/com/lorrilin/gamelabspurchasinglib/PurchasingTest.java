package com.lorrilin.gamelabspurchasinglib;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.lorrilin.gcs.UnityPlayerActivityExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {

    private final List<List<String>> messages = new ArrayList<>();

    private final JavaMessageHandler handler = new JavaMessageHandler() {
        public void OnMessage(String tag, String p1) {
            messages.add(Arrays.asList(tag, p1));
        }

        public void OnMessage(String tag, String p1, String p2) {
            messages.add(Arrays.asList(tag, p1, p2));
        }

        public void OnMessage(String tag, String p1, String p2, String p3) {
            messages.add(Arrays.asList(tag, p1, p2, p3));
        }
    };

    private List<List<String>> take() {
        List<List<String>> taken = new ArrayList<>(messages);
        messages.clear();
        return taken;
    }

    @Test
    public void listsBuysRestoresAndConsumes() {
        Robolectric.buildActivity(UnityPlayerActivityExtension.class).setup();
        Purchasing purchasing = new Purchasing();

        purchasing.Init(new String[] {"coins_100", "no_ads"}, handler);
        assertEquals(Arrays.asList(
                Arrays.asList("OnProducts", "{'products':[{\"productId\":\"coins_100\",\"type\":\"inapp\"},"
                        + "{\"productId\":\"no_ads\",\"type\":\"inapp\"}]}"),
                Arrays.asList("OnBillingConnected", "0")), take());

        purchasing.Buy(1);
        assertEquals(Arrays.asList(Arrays.asList("OnCanceled", "")), take());
        purchasing.RestorePurchases();
        assertEquals(0, take().size());

        BillingClient.payNextBillingFlow();
        purchasing.Buy(0);
        List<String> purchase = take().get(0);
        assertEquals(3, purchase.size());
        assertEquals("OnPurchase", purchase.get(0));
        purchasing.RestorePurchases();
        assertEquals(Arrays.asList(Arrays.asList("OnPurchaseRestored", "coins_100", purchase.get(1), purchase.get(2))), take());

        purchasing.Consume("unknown-token");
        assertEquals(0, take().size());
        purchasing.Consume(purchase.get(1));
        assertEquals(Arrays.asList(Arrays.asList("Consume", "[ OK ]")), take());
        purchasing.RestorePurchases();
        assertEquals(0, take().size());
    }
}
