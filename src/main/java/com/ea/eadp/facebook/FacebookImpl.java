/*
 * Bridges a native layer to the Facebook Android SDK for login, logout, data-access
 * reauthorization, Graph API reads and access-token queries. Login and reauthorization start an
 * SDK flow and park the native callback handle in a field. The result comes back as an activity
 * result, which onActivityResult forwards to a callback manager; that manager is created only in
 * onActivityCreated, once the SDK's FacebookActivity appears, and its registered callback reports
 * to native and clears the handle. Graph reads go through sendGraphRequest, which checks the
 * session, starts the request from the main thread and hands the outcome to an IRequestCallback
 * that calls the matching native method. init must run before lifecycle events can arrive, and
 * cleanup stops them.
 */
package com.ea.eadp.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ea.eadp.foundation.ApplicationLifecycle;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives activity lifecycle events as an observer, which drives both the callback manager setup
 * and the delivery of login results.
 */
class FacebookImpl extends ApplicationLifecycle.ActivityEventHandler implements IFacebook
{
    private final static String LOGTAG = "eadp.facebook";

    /**
     * Registering here is what lets onActivityCreated and onActivityResult run at all; until init
     * is called, no login or reauthorization result can reach native.
     */
    @Override
    public void init()
    {
        Log.v(LOGTAG, "FacebookImpl.init() Using Facebook SDK version " + FacebookSdk.getSdkVersion());
        ApplicationLifecycle.getInstance().registerActivityEventObserver(this);
    }

    /**
     * After unregistering, pending login or reauthorization handles stay set but can no longer be
     * answered, because activity results stop arriving.
     */
    @Override
    public void cleanup()
    {
        Log.v(LOGTAG, "FacebookImpl.cleanup()");
        ApplicationLifecycle.getInstance().unregisterActivityEventObserver(this);
    }

    /**
     * Activity results are forwarded only after the callback manager exists, so a result seen
     * before any FacebookActivity was created is dropped here.
     */
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        Log.v(LOGTAG, "FacebookImpl.onActivityResult() activity: " + activity.getLocalClassName());

        if (m_callbackManager != null)
            m_callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        Log.v(LOGTAG, "FacebookImpl.onActivityCreated() activity: " + activity.getLocalClassName());

        // Once the FacebookActivity is created, a callback manager is set up so that the login results
        // it delivers through activity results reach our callbacks and the native layer.
        if (activity.getLocalClassName().equals("com.facebook.FacebookActivity") && m_callbackManager == null)
        {
            // The null check above means only one manager and one registered callback are ever
            // created, however many times the FacebookActivity is recreated.
            m_callbackManager = CallbackManager.Factory.create();

            // One callback serves both login and reauthorization; it tells them apart only by
            // which handle field is non-zero, and each handle is cleared after its native call so
            // a result is reported at most once per request.
            LoginManager.getInstance().registerCallback(m_callbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    synchronized (FacebookImpl.this)
                    {
                        // Both handles are checked independently, so if a login and a
                        // reauthorization are pending at the same time, both receive this same
                        // success.
                        if (m_callbackPtrHolderForLogin != 0)
                        {
                            Log.v(LOGTAG, "FacebookImpl: Login success");

                            onLoginCallback(m_callbackPtrHolderForLogin, ERROR_OK, "");
                            m_callbackPtrHolderForLogin = 0;
                        }

                        if (m_callbackPtrHolderForReauthorizeDataAccess != 0)
                        {
                            Log.v(LOGTAG, "FacebookImpl: Reauthorize data access success");

                            onReauthorizeDataAccessCallback(m_callbackPtrHolderForReauthorizeDataAccess, ERROR_OK, "");
                            m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }

                // Login cancellation reports IDENTITY_LOGIN_CANCELED, while reauthorization
                // cancellation reports CANCELED, so native code sees different codes for the two
                // flows.
                @Override
                public void onCancel()
                {
                    synchronized (FacebookImpl.this)
                    {
                        if (m_callbackPtrHolderForLogin != 0)
                        {
                            Log.v(LOGTAG, "FacebookImpl: Login canceled");

                            onLoginCallback(m_callbackPtrHolderForLogin, IDENTITY_LOGIN_CANCELED, "User Canceled Login");
                            m_callbackPtrHolderForLogin = 0;
                        }

                        if (m_callbackPtrHolderForReauthorizeDataAccess != 0)
                        {
                            Log.v(LOGTAG, "FacebookImpl: Reauthorize data access canceled");

                            onReauthorizeDataAccessCallback(m_callbackPtrHolderForReauthorizeDataAccess, CANCELED, "User Canceled Reauthorize Data Access");
                            m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }

                // The exception text is passed to native as the description for both flows.
                @Override
                public void onError(FacebookException exception)
                {
                    synchronized (FacebookImpl.this)
                    {
                        if (m_callbackPtrHolderForLogin != 0)
                        {
                            Log.e(LOGTAG, "FacebookImpl: Login failed. Error: " + exception.toString());

                            onLoginCallback(m_callbackPtrHolderForLogin, UNEXPECTED_RESPONSE, exception.toString());
                            m_callbackPtrHolderForLogin = 0;
                        }

                        if (m_callbackPtrHolderForReauthorizeDataAccess != 0)
                        {
                            Log.e(LOGTAG, "FacebookImpl: Reauthorize data access failed. Error: " + exception.toString());

                            onReauthorizeDataAccessCallback(m_callbackPtrHolderForReauthorizeDataAccess, UNEXPECTED_RESPONSE, exception.toString());
                            m_callbackPtrHolderForReauthorizeDataAccess = 0;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns before any result exists; the outcome arrives later through the callback registered
     * in onActivityCreated. Calling it again before that result overwrites the stored handle, so
     * the first caller is never answered.
     */
    @Override
    public void login(List<String> permissions, long callbackPtrHolder)
    {
        Log.v(LOGTAG, "FacebookImpl.login()");
        // The handle is stored before the initialization check so the failure path below can
        // report through it and then reset it to 0.
        m_callbackPtrHolderForLogin = callbackPtrHolder;

        // If the SDK is not initialized, native is answered immediately on the calling thread with
        // NOT_INITIALIZED and no login flow starts.
        if (!FacebookSdk.isInitialized())
        {
            onLoginCallback(m_callbackPtrHolderForLogin, NOT_INITIALIZED, "");
            m_callbackPtrHolderForLogin = 0;
            return;
        }

        synchronized (this)
        {
            // The login flow is started from whatever activity the lifecycle tracker reports as
            // current.
            LoginManager.getInstance().logInWithReadPermissions(ApplicationLifecycle.getInstance().getCurrentActivity(),
                                                                permissions);
        }
    }

    /**
     * No native callback is involved; the session is cleared synchronously.
     */
    @Override
    public void logout()
    {
        Log.v(LOGTAG, "FacebookImpl.logout()");

        synchronized (this)
        {
            LoginManager.getInstance().logOut();
            // Clearing the current token as well as logging out makes hasOpenSession and every
            // token getter below return false, null or 0 straight away.
            AccessToken.setCurrentAccessToken(null);
            Profile.setCurrentProfile(null);
        }
    }

    /**
     * Lets the shared Graph request code route a result to the right native method without knowing
     * which request it served.
     */
    private interface IRequestCallback
    {
        void callback(long callbackPtrHolder, String data, int errorCode, String description);
    }

    /**
     * When there is no open session, the callback runs at once on the caller's thread with empty
     * data and NOT_AUTHENTICATED. Otherwise the request is started asynchronously, and the
     * callback gets the raw response body plus ERROR_OK, or UNEXPECTED_RESPONSE with the SDK's
     * error message.
     */
    private void sendGraphRequest(final String path,
                                  final HashMap<String, String> params,
                                  final long callbackPtrHolder,
                                  final IRequestCallback callback)
    {
        Log.v(LOGTAG, "FacebookImpl.sendGraphRequest()");

        if (!hasOpenSession())
        {
            Log.d(LOGTAG, "FacebookImpl: Unable to send FB Graph request to " + path + " as there is no currently active session.");
            callback.callback(callbackPtrHolder, "", NOT_AUTHENTICATED, "User not logged in facebook.");
            return;
        }

        // Building and starting the request is posted to the main looper, so it happens on the
        // main thread whatever thread the native caller used.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Each map entry becomes a string query parameter; a null map just sends the
                // request with no parameters.
                Bundle bundle = new Bundle();
                if (params != null)
                {
                    for (Map.Entry<String, String> entry : params.entrySet())
                    {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                }

                // The token is read when the posted task runs, not when the session was checked,
                // so a logout in between can change the token the request is sent with.
                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                                                        path, bundle,
                                                        HttpMethod.GET,
                                                        new GraphRequest.Callback()
                {
                    @Override
                    public void onCompleted(GraphResponse response)
                    {
                        int error = ERROR_OK;
                        String errorMessage = "";
                        String data = "";
                        if (response != null)
                        {
                            // The raw body is kept even when an error is present, so native may
                            // receive both data and an error message.
                            data = response.getRawResponse();
                            if (response.getError() != null)
                            {
                                errorMessage = response.getError().getErrorMessage();
                                Log.d(LOGTAG, "FacebookImpl: Response of FB Graph request to " + path + " failed due to error: " + errorMessage);
                                error = UNEXPECTED_RESPONSE;
                            }
                            else
                            {
                                Log.d(LOGTAG, "FacebookImpl: Response of FB Graph request " + path + " returned with data: " + response.getRawResponse());
                            }
                        }

                        callback.callback(callbackPtrHolder, data, error, errorMessage);
                    }
                });
                request.executeAsync();
            }
        });
    }

    /**
     * A params map without "fields" is replaced as a whole, not merged: for example, passing
     * {"limit": "5"} sends only the default field list and drops "limit". A map that already has
     * "fields" is sent unchanged.
     */
    @Override
    public void requestUserInfo(final HashMap<String, String> params,
                                final long callbackPtrHolder)
    {
        Log.v(LOGTAG, "FacebookImpl.requestUserInfo()");
        HashMap<String, String> newParams = params;
        if (newParams == null || !newParams.containsKey("fields"))
        {
            newParams = new HashMap<String, String> ();
            newParams.put("fields", "id, email, name, first_name, last_name, gender, link, locale, timezone, updated_time, verified");
        }
        // The callback object is created on first use and reused; it holds no per-request state,
        // since the handle travels with each call.
        if (m_requestUserInfoCallback == null)
            m_requestUserInfoCallback = new RequestUserInfoCallback();
        sendGraphRequest("/me", newParams, callbackPtrHolder, m_requestUserInfoCallback);
    }

    /**
     * Unlike requestUserInfo, params are sent as given, and null means no query parameters.
     */
    @Override
    public void requestFriends(HashMap<String, String> params, long callbackPtrHolder)
    {
        Log.v(LOGTAG, "FacebookImpl.requestFriends()");
        if (m_requestFriendsCallback == null)
            m_requestFriendsCallback = new RequestFriendsCallback();
        sendGraphRequest("/me/friends", params, callbackPtrHolder, m_requestFriendsCallback);
    }

    /**
     * An expired token counts as no session, and every Graph request and reauthorization is gated
     * on this check; data-access expiry is checked separately by isDataAccessExpired.
     */
    @Override
    public boolean hasOpenSession()
    {
        Log.v(LOGTAG, "FacebookImpl.hasOpenSession()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    @Override
    public String getAccessToken()
    {
        Log.v(LOGTAG, "FacebookImpl.getAccessToken()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            return accessToken.getToken();
        return null;
    }

    @Override
    public List<String> getPermissions()
    {
        Log.v(LOGTAG, "FacebookImpl.getPermissions()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // The permission set is copied into a new list, so callers may change the returned list
        // freely; null means no token, not an empty grant.
        if (accessToken != null)
            return new ArrayList<String>(accessToken.getPermissions());
        return null;
    }

    /**
     * With no token this returns false, so a caller cannot use it to tell "logged out" apart from
     * "data access still valid".
     */
    @Override
    public boolean isDataAccessExpired()
    {
        Log.v(LOGTAG, "FacebookImpl.isDataAccessExpired()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            return accessToken.isDataAccessExpired();
        return false;
    }

    /**
     * Like login, this returns at once, and the result arrives later through the callback
     * registered in onActivityCreated.
     */
    @Override
    public void reauthorizeDataAccess(long callbackPtrHolder)
    {
        Log.v(LOGTAG, "FacebookImpl.reauthorizeDataAccess()");
        // The handle is stored first so the no-session path below can report through it and then
        // reset it to 0.
        m_callbackPtrHolderForReauthorizeDataAccess = callbackPtrHolder;

        if (!hasOpenSession())
        {
            Log.d(LOGTAG, "FacebookImpl: Unable to send reauthorizeDataAccessRequest as there is no currently active session.");
            onReauthorizeDataAccessCallback(m_callbackPtrHolderForReauthorizeDataAccess, NOT_AUTHENTICATED, "User not logged in facebook.");
            m_callbackPtrHolderForReauthorizeDataAccess = 0;
            return;
        }

        synchronized (this)
        {
            LoginManager.getInstance().reauthorizeDataAccess(ApplicationLifecycle.getInstance().getCurrentActivity());
        }
    }

    @Override
    public String getAppId()
    {
        Log.v(LOGTAG, "FacebookImpl.getAppId()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            return accessToken.getApplicationId();
        return null;
    }

    @Override
    public String getUserId()
    {
        Log.v(LOGTAG, "FacebookImpl.getUserId()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            return accessToken.getUserId();
        return null;
    }

    @Override
    public List<String> getDeclinedPermissions()
    {
        Log.v(LOGTAG, "FacebookImpl.getDeclinedPermissions()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            return new ArrayList<String>(accessToken.getDeclinedPermissions());
        return null;
    }

    /**
     * Times are milliseconds since the epoch taken from the token's Date fields; 0 stands for no
     * current token, here and in the two getters below.
     */
    @Override
    public long getExpirationTime()
    {
        Log.v(LOGTAG, "FacebookImpl.getExpirationTime()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            return accessToken.getExpires().getTime();
        return 0;
    }

    @Override
    public long getLastRefreshTime()
    {
        Log.v(LOGTAG, "FacebookImpl.getLastRefreshTime()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            return accessToken.getLastRefresh().getTime();
        return 0;
    }

    @Override
    public long getDataAccessExpirationTime()
    {
        Log.v(LOGTAG, "FacebookImpl.getDataAccessExpirationTime()");

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null)
            return accessToken.getDataAccessExpirationTime().getTime();
        return 0;
    }


    /**
     * These codes are passed to the native callbacks as given; ERROR_OK is 1, not 0.
     */
    private final int ERROR_OK                   = 1;
    private final int NOT_AUTHENTICATED          = 107;
    private final int NOT_INITIALIZED            = 108;
    private final int UNEXPECTED_RESPONSE        = 110;
    private final int CANCELED                   = 112;

    private final int IDENTITY_LOGIN_CANCELED    = 4001;

    /**
     * Each handle is opaque to this class and only passed back to native; 0 means no request of
     * that kind is waiting for a result.
     */
    private long m_callbackPtrHolderForLogin = 0;
    private long m_callbackPtrHolderForReauthorizeDataAccess = 0;

    /**
     * Stays null until the FacebookActivity is first created, and onActivityResult ignores results
     * while it is null.
     */
    private CallbackManager m_callbackManager = null;
    private RequestUserInfoCallback m_requestUserInfoCallback = null;
    private RequestFriendsCallback m_requestFriendsCallback = null;

    /**
     * Implemented in native code; each takes back the handle it was given, so native can match the
     * result to its request.
     */
    private native void onLoginCallback(long callbackPtrHolder, int errorCode, String description);
    private native void onReauthorizeDataAccessCallback(long callbackPtrHolder, int errorCode, String description);
    private native void onRequestUserInfoCallback(long callbackPtrHolder, String data, int errorCode, String description);
    private native void onRequestFriendsCallback(long callbackPtrHolder, String data, int errorCode, String description);

    /**
     * Adapts the shared request callback to the user-info native method; RequestFriendsCallback
     * below does the same for the friends request.
     */
    private class RequestUserInfoCallback implements IRequestCallback
    {
        @Override
        public void callback(long callbackPtrHolder, String data, int errorCode, String description)
        {
            onRequestUserInfoCallback(callbackPtrHolder, data, errorCode, description);
        }
    }

    private class RequestFriendsCallback implements IRequestCallback
    {
        @Override
        public void callback(long callbackPtrHolder, String data, int errorCode, String description)
        {
            onRequestFriendsCallback(callbackPtrHolder, data, errorCode, description);
        }
    }
}
