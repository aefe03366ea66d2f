package org.example.sdkhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.job.IJobCallback;
import android.app.job.IJobService;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Plays the system's job scheduler, which Robolectric records but never runs: it keeps the work
 * that is enqueued for a job (JobIntentService's path on API 26 and up) and runs it through the
 * service's own job engine, as the system would. Installed by robolectric.properties.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
public class JobSchedulerDriver extends ShadowJobScheduler.ShadowJobSchedulerImpl {
	private static final Deque<JobWorkItem> work = new ArrayDeque<>();
	private static JobInfo lastJob;

	@Implementation
	@Override
	public int enqueue(JobInfo job, JobWorkItem item) {
		synchronized (work) {
			lastJob = job;
			work.add(item);
		}
		return super.enqueue(job, item);
	}

	/** The intents enqueued and not yet run */
	public static int pendingWork() {
		synchronized (work) {
			return work.size();
		}
	}

	/**
	 * Starts the enqueued job's service, hands it the work until none is left, waits for the job
	 * to end, and destroys the service.
	 */
	public static void runJobs() throws Exception {
		Class<? extends Service> serviceClass = Class.forName(lastJob.getService().getClassName()).asSubclass(Service.class);
		ServiceController<? extends Service> service = Robolectric.buildService(serviceClass).create();
		IBinder engine = service.get().onBind(new Intent());
		CountDownLatch finished = new CountDownLatch(1);
		IJobCallback.Stub callback = new IJobCallback.Stub() {
			@Override
			public JobWorkItem dequeueWork(int jobId) {
				synchronized (work) {
					JobWorkItem next = work.poll();
					if (next == null) {
						// As the system does, the job ends once its last work has been taken.
						finished.countDown();
					}
					return next;
				}
			}

			@Override
			public boolean completeWork(int jobId, int workId) {
				return true;
			}

			@Override
			public void jobFinished(int jobId, boolean reschedule) {
				finished.countDown();
			}

			@Override
			public void acknowledgeStartMessage(int jobId, boolean ongoing) {
			}

			@Override
			public void acknowledgeStopMessage(int jobId, boolean reschedule) {
			}

			@Override
			public void acknowledgeGetTransferredDownloadBytesMessage(int jobId, int workId, long bytes) {
			}

			@Override
			public void acknowledgeGetTransferredUploadBytesMessage(int jobId, int workId, long bytes) {
			}

			@Override
			public void updateEstimatedNetworkBytes(int jobId, JobWorkItem item, long down, long up) {
			}

			@Override
			public void updateTransferredNetworkBytes(int jobId, JobWorkItem item, long down, long up) {
			}

			@Override
			public void setNotification(int jobId, int id, Notification notification, int policy) {
			}
		};
		JobParameters params = new JobParameters(callback, null, lastJob.getId(), new PersistableBundle(),
				new Bundle(), null, 0, false, false, false, null, null, null);
		IJobService.Stub.asInterface(engine).startJob(params);
		long end = System.currentTimeMillis() + 10000;
		while (!finished.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}
}
