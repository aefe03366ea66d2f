package com.batch.android;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.batch.android.annotation.PublicApi;
import com.batch.android.json.JSONObject;

/**
 * Message of kind "landing", built from a push notification bundle
 */
@PublicApi
public class BatchLandingMessage extends BatchMessage implements PushUserActionSource
{
    /**
     * Kind value
     */
    public static final String KIND = "landing";

    /**
     * Original push notification bundle
     */
    private Bundle pushBundle;

    /**
     * Message payload
     */
    private JSONObject payload;

    /* -------------------------------------------------
     * Constructor
     * ------------------------------------------------- */

    /**
     * Create a Landing message
     *
     * @param pushBundle original push notification bundle
     * @param payload message payload
     */
    protected BatchLandingMessage(@NonNull Bundle pushBundle, @NonNull JSONObject payload)
    {
        this.pushBundle = pushBundle;
        this.payload = payload;
    }

    /* -------------------------------------------------
     * Utils
     * ------------------------------------------------- */

    /**
     * Get the raw payload
     *
     * @return the payload
     */
    @Override
    protected JSONObject getJson()
    {
        // Returned as is, not copied, so changes made by a caller affect this message.
        return payload;
    }

    /**
     * Override method to add the necessary fields to the PushUserActionSource bundle
     *
     * @return the action bundle
     */
    @Override
    protected Bundle getActionBundle()
    {
        Bundle actionBundle = new Bundle();
        // Stored under the batchPushPayload key, the same key BatchActionActivity forwards to
        // deeplink targets.
        actionBundle.putBundle("batchPushPayload", pushBundle);
        return actionBundle;
    }

    /**
     * Get a copy of the original push notification bundle
     *
     * @return push notification bundle
     */
    @Override
    public Bundle getPushBundle()
    {
        // The copy is shallow: adding or removing keys leaves the stored bundle unchanged, but
        // nested objects are shared.
        return new Bundle(pushBundle);
    }

    /**
     * Get the kind of the message : landing
     *
     * @return message kind
     */
    @Override
    protected String getKind()
    {
        return KIND;
    }
}
