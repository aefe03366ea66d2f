package com.ea.eadp.notifications;

import android.os.Bundle;

public interface NotificationServiceInterface {
    /** A local notification has fired */
    void onReceived(Bundle extras);

    void sendTrackingEvent(String pushId, String pnType, String eventName);
}
