package com.galnenia.example;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.StandInStore;
import com.galnenia.celes2.MyUnityPlayerActivity;
import com.galnenia.purchase.googleplay.GooglePlayPurchase;
import com.galnenia.unity.UnityClipboard;
import com.galnenia.unity.UnityGooglePlayPurchase;
import com.galnenia.unity.UnityGooglePlayPurchaseListener;
import com.galnenia.unity.UnityRootDetector;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

/**
 * The README's example: Unity's part and no more. It starts the game's activity, calls a few
 * plug-ins the way a Unity script does, and prints what comes back. Run: mvn test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityScriptExample {
    @Test
    public void run() throws Exception {
        Robolectric.setupActivity(MyUnityPlayerActivity.class);

        UnityClipboard.setText("friend code 1234");
        System.out.println("clipboard: " + UnityClipboard.getText());
        System.out.println("root check: " + UnityRootDetector.getRooted());

        // The billing stand-in lists this product; it takes no payment, so nothing is bought.
        StandInStore.addSkuDetails(new SkuDetails("{\"productId\":\"gem_100\",\"type\":\"inapp\",\"price\":\"$1.99\","
                + "\"price_amount_micros\":1990000,\"price_currency_code\":\"USD\",\"title\":\"100 gems\",\"description\":\"A bag of gems\"}"));
        UnityGooglePlayPurchaseListener unityScript = (UnityGooglePlayPurchaseListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { UnityGooglePlayPurchaseListener.class },
                (proxy, method, args) -> {
                    System.out.println("purchase: " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        GooglePlayPurchase purchase = new GooglePlayPurchase();
        purchase.initialize(UnityPlayer.currentActivity, new UnityGooglePlayPurchase(unityScript));
        purchase.queryInventory(new String[] { "gem_100" }, new String[0]);
        purchase.startPurchase("gem_100", "player-1");
    }
}
