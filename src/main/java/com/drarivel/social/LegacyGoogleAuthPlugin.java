/*
 * Connects Google sign-in from the web layer to native Play Services. isAvailable reports whether
 * Play Services is usable on the device. signIn builds options that ask for an ID token for the
 * caller's web client ID plus the email address, signs out any cached account, and then launches
 * the account picker. The picker's result returns through the Capacitor activity callback named in
 * startActivityForResult, which resolves the same PluginCall with only the ID token or rejects it
 * with a short code.
 */
package com.drarivel.social;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Eski Google Play Services yollu Google girişi (native).
 * JS tarafında "LegacyGoogleAuth" adıyla kayıtlıdır.
 * isAvailable: cihazda Google Play Services olup olmadığını bildirir.
 */
@CapacitorPlugin(name = "LegacyGoogleAuth")
public class LegacyGoogleAuthPlugin extends Plugin {

    @PluginMethod
    public void isAvailable(PluginCall call) {
        AppCompatActivity activity = getActivity();
        Context ctx = activity != null ? activity : getContext();
        // Any status other than SUCCESS counts as unavailable, including states the user could fix
        // by updating. The activity is preferred as the context, and the plugin context is used
        // only when no activity is attached.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx);
        JSObject out = new JSObject();
        out.put("available", status == ConnectionResult.SUCCESS);
        call.resolve(out);
    }

    @PluginMethod
    public void signIn(PluginCall call) {
        String webClientId = call.getString("webClientId");
        // A missing key and an empty string are both rejected before any sign-in work starts.
        if (webClientId == null || webClientId.isEmpty()) {
            call.reject("webClientId gerekli");
            return;
        }

        AppCompatActivity activity = getActivity();
        // The sign-in client and the activity-result launch both need a live activity.
        if (activity == null) {
            call.reject("activity yok");
            return;
        }

        // Her girişte önce çıkış yap ve hesabı yeniden seçtir.
        GoogleSignInOptions opts = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(webClientId)
                .requestEmail()
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, opts);
        // The listener never inspects t, so the picker opens once sign-out completes, whether it
        // succeeded or failed.
        client.signOut().addOnCompleteListener(t -> {
            Intent signInIntent = client.getSignInIntent();
            // The string must match the signInResult method name, because Capacitor uses it to
            // route the result and the saved call back.
            startActivityForResult(call, signInIntent, "signInResult");
        });
    }

    @ActivityCallback
    private void signInResult(PluginCall call, ActivityResult result) {
        // With no saved call there is nothing to resolve or reject, so the result is dropped.
        if (call == null) return;
        try {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            // getResult throws ApiException when sign-in failed or was cancelled; its status code
            // is passed to JS in the rejection text, for example google_signin_failed:code=N.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            String idToken = account != null ? account.getIdToken() : null;
            // The token can be null even for a signed-in account, so this check covers both a
            // missing account and a missing token.
            if (idToken == null) {
                call.reject("no_token");
                return;
            }
            JSObject out = new JSObject();
            out.put("idToken", idToken);
            call.resolve(out);
        } catch (ApiException e) {
            call.reject("google_signin_failed:code=" + e.getStatusCode());
        }
    }
}
