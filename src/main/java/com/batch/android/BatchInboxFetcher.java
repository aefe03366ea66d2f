package com.batch.android;

import android.os.Handler;
import android.support.annotation.NonNull;

import com.batch.android.annotation.PublicApi;
import com.batch.android.inbox.InboxFetcherInternal;

import java.util.List;

/**
 * Forwards to InboxFetcherInternal and re-posts fetch callbacks onto a Handler.
 */
@PublicApi
public class BatchInboxFetcher
{
    private InboxFetcherInternal inbox;
    /**
     * Created at construction, so it binds to the Looper of the constructing thread; that thread
     * must have one, or the constructor throws.
     */
    private Handler handler = new Handler();

    /**
     * Constructor wrapping the internal fetcher.
     */
    BatchInboxFetcher(InboxFetcherInternal inbox)
    {
        this.inbox = inbox;
    }

    /**
     * Set the maximum amount of messages to fetch at once.
     * @param maxPageSize The maximum page size
     */
    public void setMaxPageSize(int maxPageSize)
    {
        inbox.setMaxPageSize(maxPageSize);
    }

    /**
     * Set the maximum number of notifications that can be fetched.
     * @param inboxLimit The limit.
     */
    public void setFetchLimit(int inboxLimit)
    {
        inbox.setFetchLimit(inboxLimit);
    }

    /**
     * Test if more notifications can be fetched for the user
     * @return true if there may more notifications to fetch.
     */
    public boolean hasMore()
    {
        return !inbox.isEndReached();
    }

    /**
     * Marks a message as read.
     * @param message
     */
    public void markAsRead(BatchInboxNotificationContent message)
    {
        inbox.markAsRead(message);
    }

    /**
     * Marks all messages in the fetched list as read.
     */
    public void markAllAsRead()
    {
        inbox.markAllAsRead();
    }

    /**
     * Get the list of currently available notifications for the user
     * @return non-null list of messages
     */
    @NonNull
    public List<BatchInboxNotificationContent> getFetchedNotifications()
    {
        return inbox.getFetchedNotifications();
    }

    /**
     * Callback for fetchNewNotifications call
     */
    @PublicApi
    public static interface OnNewNotificationsFetchedListener
    {
        /**
         * @param fetchedNotifications All the fetched notifications
         * @param mightHaveMore Whether more notifications may be available.
         * @param didClearPreviousBatch Whether the previous batch of notifications was replaced.
         */
        void onFetchSuccess(@NonNull List<BatchInboxNotificationContent> fetchedNotifications, boolean mightHaveMore, boolean didClearPreviousBatch);

        void onFetchFailure(@NonNull String error);
    }

    /**
     * Callback for fetchNextPage call
     */
    @PublicApi
    public static interface OnNextPageFetchedListener
    {
        /**
         * @param fetchedNotifications The newly fetched notifications, only next page items.
         * @param mightHaveMore Whether more notifications may be available.
         */
        void onFetchSuccess(@NonNull List<BatchInboxNotificationContent> fetchedNotifications, boolean mightHaveMore);

        void onFetchFailure(@NonNull String error);
    }

    /**
     * Fetch new notifications available for the user.
     * Callbacks are posted on the handler.
     *
     * @param surrogateFetchListener
     */
    public void fetchNewNotifications(@NonNull final OnNewNotificationsFetchedListener surrogateFetchListener)
    {
        OnNewNotificationsFetchedListener fetchListener = surrogateFetchListener;
        // Only a non-null listener is wrapped, and a null listener passes through as is. handler
        // is set at construction and never replaced with null.
        if (surrogateFetchListener != null && handler != null) {
            fetchListener = new OnNewNotificationsFetchedListener() {
                @Override
                public void onFetchSuccess(@NonNull final List<BatchInboxNotificationContent> fetchedNotifications, final boolean hasMore, final boolean isNewBatch) {
                    // Posting moves the callback from the internal fetcher's thread onto the
                    // handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            surrogateFetchListener.onFetchSuccess(fetchedNotifications, hasMore, isNewBatch);
                        }
                    });
                }

                @Override
                public void onFetchFailure(@NonNull final String reason) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            surrogateFetchListener.onFetchFailure(reason);
                        }
                    });
                }
            };
        }

        inbox.fetchNewNotifications(fetchListener);
    }

    /**
     * Fetch the next page of notifications available for the user, if any.
     * Callbacks are posted on the handler.
     *
     * @param surrogateFetchListener
     */
    public void fetchNextPage(final OnNextPageFetchedListener surrogateFetchListener)
    {
        OnNextPageFetchedListener fetchListener = surrogateFetchListener;
        // Same wrapping as fetchNewNotifications, applied to next-page callbacks.
        if (surrogateFetchListener != null && handler != null) {
            fetchListener = new OnNextPageFetchedListener() {
                @Override
                public void onFetchSuccess(@NonNull final List<BatchInboxNotificationContent> fetchedNotifications, final boolean hasMore) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            surrogateFetchListener.onFetchSuccess(fetchedNotifications, hasMore);
                        }
                    });
                }

                @Override
                public void onFetchFailure(@NonNull final String reason) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            surrogateFetchListener.onFetchFailure(reason);
                        }
                    });
                }
            };
        }

        inbox.fetchNextPage(fetchListener);
    }

    /**
     * Set a Handler to override the default one used to post callbacks
     * @param handler
     */
    public void setHandlerOverride(@NonNull Handler handler) {
        // A null handler is ignored, so the current one stays in use.
        if (handler != null) {
            // Wrapped listeners read this field when their callback fires, so an override also
            // redirects fetches already in flight.
            this.handler = handler;
        }
    }
}
