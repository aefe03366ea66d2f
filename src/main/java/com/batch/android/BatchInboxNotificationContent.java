package com.batch.android;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.batch.android.annotation.PublicApi;
import com.batch.android.inbox.InboxNotificationData;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a fetched inbox notification.
 */
@PublicApi
public class BatchInboxNotificationContent
{
    /**
     * Parsed payload that interprets the raw data contained in this notification. Created lazily
     */
    @Nullable
    private BatchPushPayload pushPayload = null;

    /**
     * Minimally parsed notification information.
     */
    @NonNull
    InboxNotificationData notificationData;

    /**
     * Instanciate the class.
     *
     * @param notificationData The notification data, minimally parsed.
     */
    protected BatchInboxNotificationContent(InboxNotificationData notificationData)
    {
        this.notificationData = notificationData;
    }

    /**
     * Return the notification identifier.
     *
     * @return the notification identifier.
     */
    @NonNull
    public String getNotificationIdentifier()
    {
        return notificationData.identifiers.identifier;
    }

    /**
     * Get this inbox notification's title (can be null)
     *
     * @return The notification's title. May be null.
     */
    @Nullable
    public String getTitle()
    {
        return notificationData.title;
    }

    /**
     * Get this inbox notification's body.
     *
     * @return The notification's body. May be null.
     */
    @Nullable
    public String getBody()
    {
        return notificationData.body;
    }

    /**
     * Fetch this notification's source, which indicates where it has been fetched.
     *
     * @return The notification source. Never null.
     */
    @NonNull
    public BatchNotificationSource getSource()
    {
        return notificationData.source;
    }

    /**
     * Get whether or not this notification is unread.
     *
     * @return True if the notification is unread. False otherwise.
     */
    public boolean isUnread()
    {
        return notificationData.unread;
    }

    /**
     * Get notification's date
     *
     * @return A new Date object representing this notification's date
     */
    @NonNull
    public Date getDate()
    {
        // Date is mutable, so a clone is returned and callers cannot change the stored date.
        return (Date)notificationData.date.clone();
    }

    /**
     * Get raw values of the notification's payload.
     *
     * The notification payload object provides method helpers to interpret
     * those values.
     *
     * @return A copy of the notification's raw payload map.
     * @see BatchPushPayload
     */
    @NonNull
    public Map<String, String> getRawPayload()
    {
        // Copied, so changes to the returned map never reach the stored payload.
        return new HashMap<>(notificationData.rawPayload);
    }

    /**
     * Get a push payload object that interprets this notification's
     * push notification payload.
     *
     * The push payload provides method helpers to interpret the values.
     * See {@link BatchPushPayload} for all available methods.
     *
     * Note that this method internally caches the parsed object so that successive calls
     * are efficient.
     *
     * @return A push payload object.
     * @throws BatchPushPayload.ParsingException If the push payload could not be parsed.
     * @see BatchPushPayload
     */
    @NonNull
    synchronized public BatchPushPayload getPushPayload() throws BatchPushPayload.ParsingException
    {
        // Synchronized so concurrent first calls parse only once. If parsing throws, pushPayload
        // stays null and the next call tries again.
        if (pushPayload == null)
        {
            pushPayload = new BatchPushPayload(notificationData.getPushPayloadData());
        }

        return pushPayload;
    }
}
