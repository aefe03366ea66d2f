/*
 * Stand-in for androidx.core's JobIntentService (androidx is not served): enqueueWork starts the
 * service with the work, which runs onHandleWork for each piece in order on one worker thread, off
 * the main thread, and stops the service when the queue is empty.
 */
package androidx.core.app;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class JobIntentService extends Service {
	private ExecutorService worker;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
		Intent intent = new Intent(work);
		intent.setComponent(new ComponentName(context, cls));
		context.startService(intent);
	}

	protected abstract void onHandleWork(Intent intent);

	@Override
	public void onCreate() {
		super.onCreate();
		worker = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		worker.execute(() -> {
			try {
				onHandleWork(intent);
			} finally {
				mainHandler.post(() -> stopSelf(startId));
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
