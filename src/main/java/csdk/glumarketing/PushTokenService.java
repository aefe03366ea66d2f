/*
 * Asks Firebase Messaging for the current push token asynchronously and only logs the outcome,
 * either the token or the error message. Both the asynchronous completion and a synchronous
 * failure of the request go through onPushToken. getPushToken returns an empty string no matter
 * what was queried.
 */
package csdk.glumarketing;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class PushTokenService {
    static public void queryPushToken() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                onPushToken(null, task.getException());
                            } else {
                                String token = task.getResult();
                                onPushToken(token, null);
                            }
                        }
                    });
        } catch (Exception e) {
            // An exception thrown while starting the request goes to the same logging path as an
            // asynchronous failure.
            onPushToken(null, e);
        }
    }

    static public String getPushToken() {
        return "";
    }

    static private void onPushToken(String token, Exception exc) {
        if (token != null) {
            Log.d("onPushToken", "token=" + token);
        } else {
            Log.d("onPushToken", "error=" + exc.getMessage());
        }
    }
}
