/*
 * Buffers tracking calls until a real tracker is supplied, then replays them in arrival order and
 * forwards later calls directly. Each public method, under the object's lock, either appends a
 * closure to the queue or reads the delegate, and calls the delegate after releasing the lock.
 * delegateTo sets the delegate once and drains the queue; calls arriving while the queue is
 * non-empty keep queueing, so they cannot overtake earlier ones. internal_SetRevID is neither
 * queued nor forwarded.
 */
package csdk.gluapptracking.impl;

import csdk.gluapptracking.IGluAppTracking;
import csdk.gluapptracking.PrivacyStatus;
import csdk.gluapptracking.util.IAction1;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

public class QueuingAppTracking implements IGluAppTracking {
    /**
     * Only the first call takes effect; later calls return at once and the first delegate stays.
     */
    public void delegateTo(final IGluAppTracking appTracking) {

        // Always true once execution passes the block below, since the other branch returns.
        final boolean delegatingN;
        synchronized (this) {
            if (mAppTracking == null) {
                mAppTracking = appTracking;
                delegatingN = true;
            } else {
                return;
            }
        }

        // empty the queue; the head action stays queued until it has run
        boolean queueReadOnly = delegatingN;
        // The running action stays at the head, so the queue remains non-empty and concurrent
        // callers append behind it instead of going straight to the delegate. Example with [A, B]:
        // the first pass skips the poll and runs A, the second polls A and runs B, the third polls
        // B, finds the queue empty and stops. A call C made while A runs lands after B.
        while (true) {
            IGluAppTracking tracking;
            IAction1<IGluAppTracking> action;

            synchronized (this) {
                // Removes the action run on the previous pass; skipped on the first pass, when
                // nothing has run yet.
                if (!queueReadOnly) {
                    mQueue.poll();
                }

                if (mQueue.isEmpty()) {
                    break;
                }

                queueReadOnly = false;
                tracking = mAppTracking;
                action = mQueue.peek();
            }

            // Runs outside the lock so other threads can enqueue while the action executes.
            action.apply(tracking);
        }
    }

    @Override
    public void destroy() {
        IGluAppTracking appTracking;
        synchronized (this) {
            // Queued until a delegate exists and the backlog has drained; otherwise the delegate
            // is called after the lock is released.
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.destroy();
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.destroy();
    }

    @Override
    public void trackRevenueInUsd(final String productId, final double priceInUSD, final Map<String, Object> extra) {
        IGluAppTracking appTracking;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.trackRevenueInUsd(productId, priceInUSD, extra);
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.trackRevenueInUsd(productId, priceInUSD, extra);
    }

    @Override
    public void logEvent(final String eventName) {
        IGluAppTracking appTracking;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.logEvent(eventName);
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.logEvent(eventName);
    }

    @Override
    public void logEvent(final String eventName, final Map<String, Object> data) {
        IGluAppTracking appTracking;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.logEvent(eventName, data);
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.logEvent(eventName, data);
    }

    @Override
    public void onPause() {
        IGluAppTracking appTracking;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.onPause();
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.onPause();
    }

    @Override
    public void onResume() {
        IGluAppTracking appTracking;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.onResume();
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.onResume();
    }

    @Override
    public void setPushToken(final String pushNotificationsToken) {
        IGluAppTracking appTracking;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.setPushToken(pushNotificationsToken);
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.setPushToken(pushNotificationsToken);
    }

    /**
     * Values passed here are dropped, not queued or forwarded.
     */
    @Override
    public void internal_SetRevID(String ignored) {
        // nothing to do
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus privacyStatus) {
        IGluAppTracking appTracking;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.internal_updatePrivacyStatus(privacyStatus);
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.internal_updatePrivacyStatus(privacyStatus);
    }

    @Override
    public void internal_logAdRevenueInUSD(final double adRevenue) {
        IGluAppTracking appTracking;
        synchronized (this) {
            if (unsafe_shouldQueue()) {
                mQueue.add(new IAction1<IGluAppTracking>() {
                    @Override
                    public void apply(IGluAppTracking tracking) {
                        tracking.internal_logAdRevenueInUSD(adRevenue);
                    }
                });
                return;
            }

            appTracking = mAppTracking;
        }

        appTracking.internal_logAdRevenueInUSD(adRevenue);
    }

    /**
     * Reads both fields without locking, so it is called only inside synchronized(this) blocks, as
     * every method here does. It returns true while no delegate is set or while queued actions are
     * still pending or running.
     */
    private boolean unsafe_shouldQueue() {
        // if this is null, we queue
        if (mAppTracking == null) {
            return true;
        }

        // if the mQueue is *not* empty, we queue
        return !mQueue.isEmpty();
    }

    private IGluAppTracking mAppTracking;
    /**
     * Closures awaiting replay, in arrival order, guarded by this object's lock.
     */
    private final Queue<IAction1<IGluAppTracking>> mQueue = new ArrayDeque<>();
}
