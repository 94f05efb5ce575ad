/*
 * Robolectric tests that drive the AliPay, Google sign-in and Stripe modules with JS-style calls
 * through the real SDKs, whose own offline answers are the results checked. MainActivity is
 * started when each test instance is made, so modules that launch screens have a current activity,
 * and results return through the host's promise and event queues. The Stripe module's backend
 * calls go to LocalServer instances, and the request bodies they record check the form fields the
 * module posts.
 */
package com.tuex.student;

import static com.tuex.student.ReactHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bo.boframework.react.alipay.RNAliPayModule;
import com.bo.boframework.react.google.RNGoogleModule;
import com.bo.boframework.react.stripe.StripePayModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.view.PaymentMethodsActivityStarter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * AliPay, Google sign-in and Stripe, up to their services, which can't be reached here: the
 * SDKs' own answers are the results. The app's payment backend is a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentAndSignInTest {
    /**
     * The ephemeral key that the keys server returns, in the JSON shape the Stripe SDK parses,
     * tied to customer cus_1.
     */
    private static final String EPHEMERAL_KEY = "{\"id\":\"ephkey_1\",\"object\":\"ephemeral_key\","
            + "\"associated_objects\":[{\"id\":\"cus_1\",\"type\":\"customer\"}],\"created\":1,"
            + "\"expires\":4102444800,\"livemode\":false,\"secret\":\"ek_test_1\"}";
    private final ReactHost host = new ReactHost();
    /**
     * Started per test instance, before the test body runs.
     */
    private final MainActivity main = host.start(new Intent());

    @Test
    public void aliPayResolvesAtOnceAndSendsTheStatusLater() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        RNAliPayModule aliPay = host.module("AliPay");
        aliPay.pay(JavaOnlyMap.of("payParams", "app_id=1&biz_content={}"), host.promise());
        // pay resolves at once with an empty string; the SDK's result arrives later as an
        // alipay_resp event.
        assertEquals("", host.answer());
        assertEquals("4000", ((ReadableMap) host.event("alipay_resp")).getString("resultStatus"));
        // login, by contrast, resolves its promise with the SDK's result map.
        aliPay.login("app_id=1&scope=auth_user", host.promise());
        assertEquals("4000", ((ReadableMap) host.answer()).getString("resultStatus"));
    }

    @Test
    public void googleLoginOpensSignInAndAResultWithoutAnAccountEmitsNull() throws Exception {
        RNGoogleModule google = host.module("Google");
        google.login(host.promise());
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        // The module starts sign-in for a result with request code 2468, so results carrying any
        // other code must be ignored.
        assertEquals(2468, signIn.requestCode);
        // Request code 1 is not the module's, so no event may be emitted.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertTrue(host.events.isEmpty());
        // A cancelled result carries no account, so the google_resp event carries null.
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_CANCELED, new Intent());
        assertNull(host.event("google_resp"));
    }

    @Test
    public void stripeSelectsACardAndConfirmsThePayment() throws Exception {
        StripePayModule stripe = host.module("StripePay");
        try (LocalServer keys = new LocalServer(EPHEMERAL_KEY.getBytes());
             LocalServer payments = new LocalServer("pi_1_secret_2".getBytes())) {
            // The key request posts only the API version and the member; amount 500 and member 7
            // are kept by the module for pay.
            stripe.selectCard(500, 7, keys.url("/key"));
            assertEquals("api_version=2020-03-02&member_id=7", keys.nextPost());
            // No card has been chosen yet, so the first context change reports an empty payment
            // method.
            assertEquals("", ((ReadableMap) host.event("paymentContextDidChange")).getString("paymentMethod"));
            // The customer is fetched from Stripe, which can't be reached here.
            assertEquals(1, ((ReadableMap) host.event("didFinish")).getInt("status"));
            // The SDK's card picker was opened for a result; answering it with a card triggers the
            // next context change.
            ShadowActivity.IntentForResult cards = shadowOf(main).getNextStartedActivityForResult();
            PaymentMethod card = PaymentMethod.Companion.fromJson(new JSONObject(
                    "{\"id\":\"pm_1\",\"type\":\"card\",\"card\":{\"brand\":\"visa\",\"last4\":\"4242\"}}"));
            shadowOf(main).receiveResult(cards.intent, Activity.RESULT_OK,
                    new Intent().putExtras(new PaymentMethodsActivityStarter.Result(card, false).toBundle()));
            // The label is the capitalized brand and the last four digits: visa and 4242 give
            // "Visa 4242".
            assertEquals("Visa 4242", ((ReadableMap) host.event("paymentContextDidChange")).getString("paymentMethod"));

            stripe.pay(payments.url("/pay"));
            // pay posts the amount and member stored by selectCard, here 500 and 7.
            assertEquals("amount=500&member_id=7", payments.nextPost());
            // The confirmation screen is started only after the backend has answered, so the test
            // runs the looper until it appears.
            runUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult confirmation = shadowOf(main).getNextStartedActivityForResult();
            // The launch intent's own extras are sent back as the result of the confirmation
            // screen.
            shadowOf(main).receiveResult(confirmation.intent, Activity.RESULT_OK, new Intent().putExtras(confirmation.intent));
            ReadableMap finished = (ReadableMap) host.event("didFinish");
            assertEquals(1, finished.getInt("status"));
            // The failure message names the payment_intents endpoint and also serves as the
            // assertion message.
            assertTrue(finished.getString("message"), finished.getString("message").contains("payment_intents"));
        }
    }

    @Test
    public void stripeReportsAnUnreachableBackend() throws Exception {
        StripePayModule stripe = host.module("StripePay");
        // Nothing listens on port 1, so fetching the key fails and the module reports status 1
        // with a message.
        stripe.selectCard(500, 7, LocalServer.UNREACHABLE);
        ReadableMap keyFailed = (ReadableMap) host.event("didFinish");
        assertEquals(1, keyFailed.getInt("status"));
        assertNotNull(keyFailed.getString("message"));
        // pay fails the same way when its backend can't be reached.
        stripe.pay(LocalServer.UNREACHABLE);
        assertEquals(1, ((ReadableMap) host.event("didFinish")).getInt("status"));
    }
}
