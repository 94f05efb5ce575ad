/*
 * Starts Google sign-in from JavaScript and reports the outcome as a device event. login builds
 * sign-in options asking for email and an ID token, then launches the sign-in screen from the
 * current activity with RC_SIGN_IN. Because the constructor registers this module as an activity
 * event listener, the result comes back through onActivityResult. That method turns the account's
 * profile fields into a map and emits it as "google_resp", or emits null when there is no account
 * or sign-in failed. JavaScript gets the outcome by listening for that event.
 */
package com.bo.boframework.react.google;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import javax.annotation.Nonnull;

public class RNGoogleModule extends ReactContextBaseJavaModule  implements ActivityEventListener {

    /**
     * Tags the sign-in launch so onActivityResult can tell its result apart from other activities'
     * results; results with any other code are ignored.
     */
    private static final int RC_SIGN_IN = 2468;

    /**
     * Kept so onActivityResult, which only receives the activity, can reach the JavaScript event
     * emitter.
     */
    private ReactApplicationContext reactContext;
    public RNGoogleModule( @Nonnull ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // This registration is what routes the sign-in result back to this module; without it
        // onActivityResult would never be called.
        reactContext.addActivityEventListener(this);
    }

    /**
     * Required by ActivityEventListener; new intents play no part in sign-in.
     */
    @Override
    public void onNewIntent(Intent intent) {
    }

    @ReactMethod
    public void login(Promise promise){
        // DEFAULT_SIGN_IN plus requestEmail and requestIdToken makes the returned account carry an
        // email and an ID token issued for the given web client ID.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();


        // A new client is built on each call, bound to whichever activity is current at that
        // moment.
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getCurrentActivity(), gso);
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Nothing is returned here; the result arrives later in onActivityResult under RC_SIGN_IN.
        getCurrentActivity().startActivityForResult(signInIntent, RC_SIGN_IN);

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode == RC_SIGN_IN){
            // Parses the result intent into an already completed Task.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which leads
                // to the null event below.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if(account != null){
                    String name = account.getDisplayName();
                    String givenName = account.getGivenName();
                    String familyName = account.getFamilyName();
                    String email = account.getEmail();
                    String personId = account.getId();
                    String idToken = account.getIdToken();
                    account.getPhotoUrl();
                    WritableMap map = Arguments.createMap();

                    // Only non-null fields are added, so JavaScript sees missing keys rather than
                    // null values; an account with no family name, for example, yields a map
                    // without familyName.
                    if(personId!=null){
                        map.putString("userId", personId);
                    }
                    if(idToken!=null){
                        map.putString("idToken", idToken);
                    }
                    if(name!=null){
                        map.putString("fullName", name);
                    }
                    if(givenName!=null){
                        map.putString("givenName", givenName);
                    }
                    if(familyName!=null){
                        map.putString("familyName", familyName);
                    }
                    if(email!=null){
                        map.putString("email", email);
                    }

                    // All three outcomes use the same event name; JavaScript tells failure apart
                    // by the null payload.
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("google_resp", map);
                }else{
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("google_resp", null);
                }
            } catch (ApiException e) {
                e.printStackTrace();
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("google_resp", null);
            }
        }
    }

    @Nonnull
    @Override
    public String getName() {
        // JavaScript looks this module up as NativeModules.Google.
        return "Google";
    }
}
