/*
 * Runs Google sign-in, sign-out and server auth code retrieval for callers that pass a native
 * pointer (a long) with each request, and sends each result back through a matching native
 * callback. Each public entry point stores its pointer in a field and starts the work. A report
 * method later calls the native callback once and resets the field to 0. Interactive sign-in
 * leaves through startActivityForResult and returns through onActivityResult, which reaches this
 * object because the constructor registers it with ApplicationLifecycle. Scopes requested at login
 * are kept in mScopes and reused whenever later sign-in clients are built.
 */
package com.ea.eadp.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Google Play Services module. Used for login and logout.
 */
public class GooglePlayServices extends ApplicationLifecycle.ActivityEventHandler
{
    // CONSTANTS
    private static final int RC_SIGN_IN = 1001;
    private static final String TAG = "EadpAuthenticationGooglePlay";

    // MEMBER VARIABLES
    private long   mPtrHolderLogin;    // Pointer to async holder needed for login callback.
    /**
     * Each of these pointer fields uses 0 to mean no request is pending. A second call of the same
     * kind that arrives before the first has reported replaces the stored pointer, so only the
     * newest pointer receives the callback.
     */
    private long   mPtrHolderLogout;   // Pointer to async holder needed for logout callback.
    private long   mPtrHolderAuthCode; // Pointer to async holder for getServerAuthCode callback.
    /**
     * When this is null, no server auth code is requested at sign-in, so requestServerAuthCode
     * later finds no code and reports a missing serverClientId.
     */
    private String mServerClientId;    // Server client ID used to request a server auth code.
    /**
     * Only login assigns this, and it replaces the whole set rather than merging. For example, a
     * stored {A, B} followed by a request for [C] leaves {C}.
     */
    private Set<Scope> mScopes = null; // User specified list of scopes to login with.

    GooglePlayServices(String serverClientId)
    {
        // Reset pointers.
        mPtrHolderLogin = 0;
        mPtrHolderLogout = 0;
        mPtrHolderAuthCode = 0;

        // Save off serverClientId for later use.
        mServerClientId = serverClientId;

        // Let application life cycle know we want to listen for activity results.
        ApplicationLifecycle appLifeCycle = ApplicationLifecycle.getInstance();
        // Registration is what routes RC_SIGN_IN activity results to onActivityResult below, so
        // interactive login completes only after this has run.
        appLifeCycle.registerActivityEventObserver(this);
    }

    /**
     * Builds a client from the default games sign-in options, adding the server auth code request
     * and extra scopes when they are non-null. signOut passes null for both to get a plain client.
     */
    private GoogleSignInClient getSignInClient(String serverClientId, Set<Scope> scopes)
    {
        // Use default games sign-in params plus server auth code request.
        GoogleSignInOptions.Builder builder =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        // Include serverClientId (mServerClientId) if available.
        if (serverClientId != null)
        {
            builder.requestServerAuthCode(serverClientId);
        }

        // Include scopes (mScopes) if they are supplied.
        if (scopes != null)
        {
            for (Scope scope : scopes)
            {
                builder.requestScopes(scope);
            }
        }

        // The client is bound to the current activity, so every path that builds a client needs an
        // activity to exist at that moment.
        return GoogleSignIn.getClient(ApplicationLifecycle.getInstance().getCurrentActivity(),
                builder.build());
    }

    // Called when login succeeds or fails. errorMessage is null on success.
    private void reportLoginResult(String errorMessage)
    {
        if (errorMessage != null)
        {
            Log.e(TAG, errorMessage);
        }

        // The pointer is cleared after the callback fires so that a second completion cannot call
        // native code again with a pointer it has already been given.
        if (mPtrHolderLogin != 0)
        {
            onLoginCallback(mPtrHolderLogin, errorMessage);
            mPtrHolderLogin = 0;
        }
    }

    // Called when logout succeeds or fails. errorMessage is null on success.
    private void reportLogoutResult(String errorMessage)
    {
        if (errorMessage != null)
        {
            Log.e(TAG, errorMessage);
        }

        if (mPtrHolderLogout != 0)
        {
            onLogoutCallback(mPtrHolderLogout, errorMessage);
            mPtrHolderLogout = 0;
        }
    }

    // Called when an auth code request succeeds or fails.
    private void reportAuthCodeResult(String authCode, String errorMessage)
    {
        if (errorMessage != null)
        {
            Log.e(TAG, errorMessage);
        }

        if (mPtrHolderAuthCode != 0)
        {
            onAuthCodeRequestCallback(mPtrHolderAuthCode, authCode, errorMessage);
            mPtrHolderAuthCode = 0;
        }
    }

    private void signInSilently()
    {
        Log.v(TAG, "Attempting to sign in user silently.");
        // The silent attempt uses the same server client ID and stored scopes as an interactive
        // login would, so the account it restores carries the same requests.
        GoogleSignInClient signInClient = getSignInClient(mServerClientId, mScopes);
        if (signInClient == null)
        {
            String errorMessage = "Unable to create client for sign in.";
            reportLoginResult(errorMessage);
            return;
        }

        Activity activity = ApplicationLifecycle.getInstance().getCurrentActivity();
        // Listeners registered with an activity are tied to that activity's lifecycle, and the
        // outcome reaches native code only through reportLoginResult in this listener.
        signInClient.silentSignIn().addOnCompleteListener(activity,
                new OnCompleteListener<GoogleSignInAccount>()
                {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task)
                    {
                        if (task.isSuccessful())
                        {
                            Log.v(TAG, "Succeeded at logging user in silently.");
                            reportLoginResult(null);
                        }
                        else
                        {
                            Log.e(TAG, "User must log in interactively.");
                            String errorMessage = "Unable to sign in user silently.";
                            reportLoginResult(errorMessage);
                        }
                    }
                });
    }

    /**
     * Nothing is reported here. The result arrives later in onSignInActivityResult, matched by
     * RC_SIGN_IN in onActivityResult.
     */
    private void signInInteractively()
    {
        Log.v(TAG, "Attempting to sign in user interactively.");
        GoogleSignInClient signInClient = getSignInClient(mServerClientId, mScopes);
        if (signInClient == null)
        {
            String errorMessage = "Unable to create client for sign in.";
            reportLoginResult(errorMessage);
            return;
        }

        Activity activity = ApplicationLifecycle.getInstance().getCurrentActivity();
        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    private void signOut(OnCompleteListener<Void> aListener)
    {
        Log.v(TAG, "Signing user out...");
        GoogleSignInClient signInClient = getSignInClient(null, null);
        if (signInClient == null)
        {
            Log.e(TAG, "Failed to create a compatible sign-in client.");
            aListener.onComplete(null);
            return;
        }

        Activity activity = ApplicationLifecycle.getInstance().getCurrentActivity();
        Task<Void> task = signInClient.signOut();
        task.addOnCompleteListener(activity, aListener);
    }

    /**
     * Paths are checked in a fixed order. A silent request ignores permissions. A user who is not
     * logged in gets interactive sign-in with the new scopes. A logged-in user whose requested
     * scopes are not all in mScopes is sent to interactive sign-in again. Otherwise success is
     * reported at once.
     */
    @SuppressWarnings("unused")
    public void login(ArrayList<String> permissions, boolean isSilent, long ptrHolder)
    {
        Log.v(TAG, "Beginning login sequence...");

        // Save ptrHolder so we call its callback later.
        mPtrHolderLogin = ptrHolder;

        // Attempt silent sign in if requested.
        if (isSilent)
        {
            Log.v(TAG, "Silent sign in requested.");
            signInSilently();
            return;
        }

        if (!isLoggedIn())
        {
            Log.v(TAG, "User is not logged in. Need to sign in interactively.");
            // With null permissions, the scopes stored by an earlier login stay in effect.
            if (permissions != null)
            {
                // Store extra scopes for the next silent sign in.
                mScopes = new HashSet<Scope>();
                for (String permission : permissions)
                {
                    mScopes.add(new Scope(permission));
                }
            }

            signInInteractively();
            return;
        }

        // Example: with mScopes {A} and a request for [A, B], containsAll is false and interactive
        // sign-in runs with {A, B}. A request for [A] alone reports success without any UI.
        if (permissions != null && (mScopes == null || !mScopes.containsAll(toScopes(permissions))))
        {
            Log.v(TAG, "User is logged in, but needs to grant additional permissions.");
            // Store extra scopes for the next silent sign in.
            mScopes = new HashSet<Scope>();
            for (String permission : permissions)
            {
                mScopes.add(new Scope(permission));
            }

            signInInteractively();
            return;
        }

        Log.v(TAG, "User already logged in with all requested permissions granted.");
        reportLoginResult(null);
    }

    // Converts permission names to scopes so they can be compared with mScopes.
    private static Set<Scope> toScopes(ArrayList<String> permissions)
    {
        Set<Scope> scopes = new HashSet<Scope>();
        for (String permission : permissions)
        {
            scopes.add(new Scope(permission));
        }
        return scopes;
    }

    /**
     * Reports through reportLogoutResult once the asynchronous sign-out finishes. A user who is
     * not logged in gets an immediate success report.
     */
    @SuppressWarnings("unused")
    public void logout(final long ptrHolder)
    {
        Log.v(TAG, "Beginning logout sequence...");

        // Save ptrHolder so we call its callback later.
        mPtrHolderLogout = ptrHolder;

        // Logging out when no one is logged in is treated as success: the error argument is null.
        if (!isLoggedIn())
        {
            Log.e(TAG, "User is not logged in.");
            reportLogoutResult(null);
            return;
        }

        OnCompleteListener<Void> listener = new OnCompleteListener<Void>()
        {
            public void onComplete(Task<Void> task)
            {
                if (task.isSuccessful())
                {
                    Log.v(TAG, "User logged out successfully.");
                    reportLogoutResult(null);
                }
                else
                {
                    Log.e(TAG, "User unable to be logged out successfully.");
                    String errorMessage = "Log out failed.";
                    reportLogoutResult(errorMessage);
                }
            }
        };

        signOut(listener);
    }

    /**
     * Completes synchronously from the last signed-in account, with no network call.
     */
    @SuppressWarnings("unused")
    public void requestServerAuthCode(long ptrHolder)
    {
        mPtrHolderAuthCode = ptrHolder;

        Log.v(TAG, "Beginning server auth code sequence...");
        GoogleSignInAccount signedInAccount = getSignedInAccount();
        if (signedInAccount == null)
        {
            Log.e(TAG, "Failed to get server auth code. User is not logged in.");
            reportAuthCodeResult(null, "GooglePlayServices user not logged in.");
            return;
        }

        // A code exists only if the sign-in that produced this account requested one, which
        // happens when mServerClientId was non-null at that time.
        String authCode = signedInAccount.getServerAuthCode();
        if (authCode != null)
        {
            Log.v(TAG, "Server auth code successfully retrieved.");
            reportAuthCodeResult(authCode, null);
        }
        else
        {
            Log.e(TAG, "ServerClientId was not set during initialization.");
            reportAuthCodeResult(null, "Missing serverClientId.");
        }
    }

    /**
     * Uses the application context rather than an activity, so it works when no activity is
     * current.
     */
    private GoogleSignInAccount getSignedInAccount()
    {
        return GoogleSignIn.getLastSignedInAccount(ApplicationLifecycle.getInstance()
                                                           .getApplicationContext());
    }

    // Returns true if already logged in. False otherwise.
    private boolean isLoggedIn()
    {
        GoogleSignInAccount account = getSignedInAccount();
        return (account != null);
    }

    /**
     * The first argument is the pointer that was stored when the request began. A null error means
     * success.
     */
    private native void onLoginCallback(long pointerToUserClass, String error);
    private native void onLogoutCallback(long pointerToUserClass, String error);
    private native void onAuthCodeRequestCallback(long pointerToUserClass, String authCode,
            String error);

    /**
     * Turns the returned intent into a single login report: null on success, otherwise a message
     * naming the status code.
     */
    private void onSignInActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data)
    {
        // An Intent came back from a call to signInInteractively().
        // Extract useful information from that Intent.
        GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

        // Generate appropriate error message.
        String errorMessage = null;  // means success unless set to error message below
        if (result.isSuccess())
        {
            Log.v(TAG, "User signed in successfully.");

            // Success.
            // Test that the sign-in account is valid.
            GoogleSignInAccount account = result.getSignInAccount();
            // A successful result with no account is still reported as a failure.
            if (account == null)
            {
                Log.e(TAG, "Signed in account is not valid.");
                errorMessage = "Sign in succeeded, but account is not valid.";
            }
        }
        else
        {
            // Sign-in failed.  Generate an appropriate error message.
            Status status = result.getStatus();
            // Known common and sign-in status codes get fixed messages. Any other code uses the
            // library's own string for that code.
            int statusCode = status.getStatusCode();  // 0 is CommonStatusCodes.SUCCESS
            switch (statusCode)
            {
            // Framework/Common statusCode values
            case CommonStatusCodes.SIGN_IN_REQUIRED:
                errorMessage = "Sign-in required (CommonStatusCodes.SIGN_IN_REQUIRED).";
                break;
            case CommonStatusCodes.INVALID_ACCOUNT:
                errorMessage = "Invalid account (CommonStatusCodes.INVALID_ACCOUNT).";
                break;
            case CommonStatusCodes.NETWORK_ERROR:
                errorMessage = "Network error encountered during sign-in"
                        + " (CommonStatusCodes.NETWORK_ERROR).";
                break;
            case CommonStatusCodes.INTERNAL_ERROR:
                errorMessage = "Internal error (CommonStatusCodes.INTERNAL_ERROR).";
                break;
            case CommonStatusCodes.DEVELOPER_ERROR:
                errorMessage = "Developer error (CommonStatusCodes.DEVELOPER_ERROR).";
                break;

            // Sign in API statusCode values.
            case GoogleSignInStatusCodes.SIGN_IN_CANCELLED:
                errorMessage = "Sign-in cancelled (GoogleSignInStatusCodes.SIGN_IN_CANCELLED).";
                break;
            case GoogleSignInStatusCodes.SIGN_IN_FAILED:
                errorMessage = "Sign-in failed (GoogleSignInStatusCodes.SIGN_IN_FAILED).";
                break;
            case GoogleSignInStatusCodes.SIGN_IN_CURRENTLY_IN_PROGRESS:
                errorMessage = "Sign-in in progress (GoogleSignInStatusCodes"
                        + ".SIGN_IN_CURRENTLY_IN_PROGRESS).";
                break;
            default:
                String statusCodeString = GoogleSignInStatusCodes.getStatusCodeString(statusCode);
                errorMessage = statusCodeString;
                Log.e(TAG, String.format("Sign-in encountered an error (%d)", statusCode));
                break;
            }
        }

        // Every branch above reaches this call exactly once, so each interactive login reports a
        // single result.
        reportLoginResult(errorMessage);
    }

    /**
     * The base handler runs first, then only RC_SIGN_IN is handled. Results for other request
     * codes pass through untouched. resultCode is not checked because success is read from the
     * intent itself.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(activity, requestCode, resultCode, data);

        switch (requestCode)
        {
        case RC_SIGN_IN:
            onSignInActivityResult(activity, requestCode, resultCode, data);
            break;
        default:
            // Unknown request.  Ignore.
            break;
        }
    }
}
