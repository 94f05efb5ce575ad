/*
 * Bridges a card payment flow between JavaScript and the Stripe Android SDK. selectCard stores the
 * amount, member id and key endpoint, then on the UI thread opens a PaymentSession whose card
 * choice comes back through onActivityResult into onPaymentSessionDataChanged. pay posts the
 * stored amount and member id to a server, treats the reply as a PaymentIntent client secret and
 * confirms it with the chosen card. The confirmation outcome also returns through onActivityResult
 * and reaches JavaScript as a didFinish event. selectCard must run before pay, because pay reads
 * the Stripe client and the chosen card that only the selection flow sets.
 */
package com.bo.boframework.react.stripe;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.stripe.android.ApiResultCallback;
import com.stripe.android.CustomerSession;
import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;
import com.stripe.android.PaymentConfiguration;
import com.stripe.android.PaymentIntentResult;
import com.stripe.android.PaymentSession;
import com.stripe.android.PaymentSessionConfig;
import com.stripe.android.PaymentSessionData;
import com.stripe.android.Stripe;
import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.PaymentMethod;
import com.stripe.android.model.StripeIntent;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class StripePayModule extends ReactContextBaseJavaModule implements
        EphemeralKeyProvider, ActivityEventListener, LifecycleEventListener,
       PaymentSession.PaymentSessionListener {
    private static final String TAG = "RNStripePayModule";
    /**
     * Event names emitted to JavaScript through RCTDeviceEventEmitter.
     */
    private static final String kDidFinish = "didFinish";
    private static final String kDidFinishWithStatus = "didFinishWithStatus";
    private static final String kDidCreatePaymentResult = "didCreatePaymentResult";
    private static final String kPaymentContextDidChange = "paymentContextDidChange";
    /**
     * Holds the latest session data only while it carries a payment method and is null otherwise.
     * pay reads its card id, and selectCard passes that id as the preselected card.
     */
    private PaymentSessionData mPaymentSessionData;
    private PaymentSession mPaymentSession;
    private Stripe stripe;
    /**
     * These three fields are set by selectCard and read later by pay and createEphemeralKey, so
     * those calls use the values from the last selection.
     */
    private int member_id;
    private int amount;
    private String key_url;
    public StripePayModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Both registrations are needed because the card picker and the payment confirmation
        // report back through onActivityResult.
        reactContext.addActivityEventListener(this);
        reactContext.addLifecycleEventListener(this);
    }
    @Override
    public String getName() {
        return "StripePay";
    }

    /**
     * Saves the payment inputs, then rebuilds the customer session, Stripe client and
     * PaymentSession on each call before showing the card picker.
     */
    @ReactMethod
    public void selectCard(final int amount, final int member_id, final String key_url) {
        this.amount = amount;
        this.member_id = member_id;
        this.key_url = key_url;
        // React bridge methods run off the main thread, so the SDK objects tied to the activity
        // are built on the UI thread.
        getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passing this module as the key provider makes the SDK call createEphemeralKey
                // whenever it needs a customer key.
                CustomerSession.initCustomerSession(getCurrentActivity(), StripePayModule.this);
                PaymentSessionConfig config = new PaymentSessionConfig.Builder()
                        .setShippingMethodsRequired(false)
                        .setShippingInfoRequired(false)
                        .build();
                stripe = new Stripe(getCurrentActivity(), PaymentConfiguration.getInstance(getCurrentActivity()).getPublishableKey());
                mPaymentSession = new PaymentSession((ComponentActivity) getCurrentActivity(), config);
                mPaymentSession.init(StripePayModule.this);
                // Preselects the previously chosen card. An empty id is passed when no card has
                // been kept.
                mPaymentSession.presentPaymentMethodSelection(mPaymentSessionData != null ? mPaymentSessionData.getPaymentMethod().id : "");
            }
        });
    }

    /**
     * Sends amount and member_id as form fields to the given URL. A transport failure becomes
     * didFinish with status 1 and the exception message. Otherwise the response starts a Stripe
     * confirmation, whose result arrives later in onActivityResult.
     */
    @ReactMethod
    public void pay(String url) {
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("amount", amount + "")
                .add("member_id", member_id + "")
                .build();

        Request request = new Request.Builder()
                .url(url)
                .post(formBody)
                .build();

        // enqueue returns at once, and the callbacks below run later on an OkHttp worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                WritableMap map = Arguments.createMap();
                map.putInt("status", 1);
                map.putString("message", e.getMessage());
                getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(kDidFinish, map);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole response body is used as the client secret, so the endpoint must reply
                // with that secret as plain text.
                String payment_intent = response.body().string();
                stripe.confirmPayment(getCurrentActivity(),
                        ConfirmPaymentIntentParams
                                .createWithPaymentMethodId(mPaymentSessionData.getPaymentMethod().id, payment_intent));
            }
        });
    }

    /**
     * Called by the customer session. It posts the SDK's api_version and the stored member_id to
     * key_url and hands the raw response body back as the key.
     */
    @Override
    public void createEphemeralKey(String apiVersion,
                                   final @NonNull EphemeralKeyUpdateListener ephemeralKeyUpdateListener) {
        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("api_version", apiVersion)
                .add("member_id", member_id + "")
                .build();

        Request request = new Request.Builder()
                .url(key_url)
                .post(formBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Failure is reported on the UI thread with code 1 and the exception message.
                getCurrentActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ephemeralKeyUpdateListener.onKeyUpdateFailure(1, e.getMessage());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String key = response.body().string();
                ephemeralKeyUpdateListener.onKeyUpdate(key);
            }
        });
    }

    @Override
    public void onCommunicatingStateChanged(boolean isCommunicating) {

    }

    /**
     * Session errors are sent to JavaScript in the same shape as a failed payment: status 1 plus
     * the message.
     */
    @Override
    public void onError(int errorCode, @NonNull String errorMessage) {
        WritableMap map = Arguments.createMap();
        map.putInt("status", 1);
        map.putString("message", errorMessage);
        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(kDidFinish, map);
    }

    @Override
    public void onHostResume() {


    }

    /**
     * Keeps the data and tells JavaScript the card label as brand plus last four digits, for
     * example brand "visa" and last4 "4242" give "visa 4242". With no payment method it clears the
     * stored data and sends an empty label.
     */
    @Override
    public void onPaymentSessionDataChanged(@NonNull PaymentSessionData data) {
        PaymentMethod paymentMethod = data.getPaymentMethod();
        if (paymentMethod != null) {
            mPaymentSessionData = data;
            WritableMap map = Arguments.createMap();
            map.putString("paymentMethod", paymentMethod.card.brand + " " + paymentMethod.card.last4);
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(kPaymentContextDidChange, map);

        }else {
            // Clearing here means a later pay call has no stored card to read.
            mPaymentSessionData = null;
            WritableMap map = Arguments.createMap();
            map.putString("paymentMethod", "");
            getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(kPaymentContextDidChange, map);
        }
    }

    @Override
    public void onHostPause() {

    }

    @Override
    public void onHostDestroy() {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    /**
     * Results that carry data go both to the session, for card selection, and to the Stripe
     * client, for confirmation outcomes. Results without data, or results arriving before
     * selectCard has created a session, are ignored.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (data != null && mPaymentSession != null) {
            mPaymentSession.handlePaymentData(requestCode, resultCode, data);
            stripe.onPaymentResult(requestCode, data, new ApiResultCallback<PaymentIntentResult>() {
                @Override
                public void onSuccess(@NonNull PaymentIntentResult result) {
                    PaymentIntent paymentIntent = result.getIntent();
                    StripeIntent.Status status = paymentIntent.getStatus();
                    WritableMap map = Arguments.createMap();
                    // Status codes for JavaScript: 0 means the intent succeeded and includes its
                    // id. 2 means canceled or needing a new payment method. 1 means any other
                    // state and carries the last payment error message.
                    if (status == StripeIntent.Status.Succeeded) {
                        map.putInt("status", 0);
                        map.putString("paymentIntentId", paymentIntent.getId());
                    } else if (status == StripeIntent.Status.Canceled || status == StripeIntent.Status.RequiresPaymentMethod) {
                        map.putInt("status", 2);
                    } else {
                        map.putInt("status", 1);
                        map.putString("message", paymentIntent.getLastPaymentError().getMessage());
                    }
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(kDidFinish, map);
                }

                @Override
                public void onError(@NonNull Exception e) {
                    // An SDK error while reading the result is also reported as status 1.
                    WritableMap map = Arguments.createMap();
                    map.putInt("status", 1);
                    map.putString("message", e.getLocalizedMessage());
                    getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit(kDidFinish, map);
                }
            });
        }
    }

}
