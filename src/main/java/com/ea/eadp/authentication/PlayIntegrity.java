/*
 * Requests a Play Integrity token for the caller's nonce and reports the outcome to native code
 * through onCallback, passing back the opaque ptrHolder handle so the native side can match the
 * reply to its request. The result arrives asynchronously through the Task's success, failure and
 * cancel listeners. A success passes a null error, the token and a Base64 SHA-256 hash of build
 * properties. Each error path passes a message and null token and hash. Exceptions thrown while
 * setting up the request are reported through the same callback.
 */
package com.ea.eadp.authentication;

import android.os.Build;
import android.util.Base64;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManager;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;
import com.google.android.play.core.integrity.IntegrityTokenResponse;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PlayIntegrity {
    public static void requestIntegrityToken(final long ptrHolder, final String nonce) {
        try {
            // Retrieve an instance of the IntegrityManager class.
            IntegrityManager integrityManager = IntegrityManagerFactory.create(ApplicationLifecycle.getInstance().getCurrentActivity());

            // Request the integrity token and process it using a Task object.
            Task<IntegrityTokenResponse> integrityTokenResponse = integrityManager.requestIntegrityToken(
                    IntegrityTokenRequest.builder().setNonce(nonce).build());

            integrityTokenResponse.addOnSuccessListener(new OnSuccessListener<IntegrityTokenResponse>() {
                @Override
                public void onSuccess(IntegrityTokenResponse response) {
                    try {
                        String integrityToken = response.token();
                        // getDeviceHash can throw NoSuchAlgorithmException, and response.token()
                        // can also throw; the catch below turns either into an error callback.
                        String deviceHash = getDeviceHash();

                        onCallback(ptrHolder, null, integrityToken, deviceHash);
                    } catch (Exception e) {
                        onCallback(ptrHolder, String.format("IntegrityTokenRequest failed with exception:\nCause:%s", e.getMessage()), null, null);
                    }
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    onCallback(ptrHolder, String.format("IntegrityTokenRequest failed with exception:\nCause:%s", e.getMessage()), null, null);
                }
            }).addOnCanceledListener(new OnCanceledListener() {
                @Override
                public void onCanceled() {
                    onCallback(ptrHolder, String.format("IntegrityTokenRequest canceled by the service"), null, null);
                }
            });
        } catch (Exception exception) {
            // Catches anything thrown while creating the manager or building and submitting the
            // request, so the caller never sees an exception and always gets a callback instead.
            onCallback(ptrHolder, String.format("requestIntegrityToken() resulted in exception\nCause:%s", exception.getMessage()), null, null);
        }
    }

    private static String getDeviceHash() throws NoSuchAlgorithmException {
        String manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String board = Build.BOARD;
        String nrOfCores = String.valueOf(Runtime.getRuntime().availableProcessors());
        // The parts are joined with no separator, so ("ab","c") and ("a","bc") give the same
        // fingerprint and therefore the same hash.
        String deviceFingerprint = manufacturer + product + model + device + board + nrOfCores;

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // getBytes() uses the platform default charset, so the digest depends on it for any
        // non-ASCII build values.
        digest.update(deviceFingerprint.getBytes());
        byte[] deviceHash = digest.digest();
        // Base64.DEFAULT wraps lines and ends with a newline, so the 32-byte digest becomes 44
        // characters followed by '\n'.
        return Base64.encodeToString(deviceHash, Base64.DEFAULT);
    }

    // Call back to Native
    private static native void onCallback(final long cppObj, String errorMessage, String integrityToken, String deviceHash);
}
