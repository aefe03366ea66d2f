/*
 * Wraps an AWS Kinesis recorder so that all of its work runs on the thread of the supplied Looper.
 * create posts a task that builds the recorder from Cognito credentials, the region and an
 * app-private directory. saveRecord and flush post tasks that store one UTF-8 record or submit
 * every stored record. The handler runs these posts in order, so the build task has already run
 * before any save or flush posted after create. Each task logs how long it waited in the queue, in
 * milliseconds.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KinesisRecorderStream implements IRecordStream {
    /**
     * Log tag carries the stream name, so several streams can be told apart in the logs.
     */
    private final YLogger mLog;
    private final Handler mHandler;
    /**
     * Assigned only by the task that create posts, and read only by later tasks on the same
     * handler thread.
     */
    private KinesisRecorder mut_kinesis;

    private KinesisRecorderStream(String streamName, Looper looper) {
        mLog = YLogger.create("Kinesis-" + streamName);
        mHandler = new Handler(looper);
    }

    public static IRecordStream create(final Context context,
                                       String streamName,
                                       Looper looper,
                                       final AwsProperties awsProperties,
                                       final String kinesisDirectory) {

        final KinesisRecorderStream ret = new KinesisRecorderStream(streamName, looper);
        ret.mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Raises the level of the AWS SDK's java.util.logging output, so records below
                // WARNING from the SDK are dropped.
                Logger.getLogger("com.amazonaws").setLevel(Level.WARNING);

                final Regions regions = Regions.fromName(awsProperties.region);
                CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                        context,
                        awsProperties.accountId,
                        awsProperties.identityPoolId,
                        awsProperties.unauthenticatedRoleArn,
                        awsProperties.authenticatedRoleArn,
                        regions);

                // Mode 0 is Context.MODE_PRIVATE; getDir creates or opens the app-private
                // directory in which the recorder keeps records until they are submitted.
                ret.mut_kinesis = new KinesisRecorder(context.getDir(kinesisDirectory, 0), regions, credentialsProvider);
            }
        });

        return ret;
    }

    @Override
    public void saveRecord(final String streamName, final String record) {
        // Taken on the caller's thread, so start minus call is the time spent queued; e.g.
        // 1,000,000,000 ns and then 1,004,700,000 ns give ltn 4, because integer division drops
        // the rest.
        final long call = System.nanoTime();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                long start = System.nanoTime();
                try {
                    // Only writes the record to local storage; nothing goes to the stream until
                    // flush runs submitAllRecords.
                    mut_kinesis.saveRecord(record.getBytes("UTF-8"), streamName);
                    mLog.v("RECORDER.SAVE.OK", "str", streamName, "v", record,
                            "ltn", (start - call) / 1000000L);

                } catch (UnsupportedEncodingException e) {
                    mLog.e("RECORDER.SAVE.ERROR", "m", "utf-8-unsupported", "str", streamName, "v", record, "e", e);
                } catch (RuntimeException e) {
                    // Runtime failures from the recorder are logged with the record instead of
                    // escaping the handler task.
                    mLog.e("RECORDER.SAVE.ERROR", "m", "failed-to-save", "str", streamName, "v", record, "e", e);
                }
            }
        });
    }


    @Override
    public void flush() {
        final long call = System.nanoTime();

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // s0 marks both the end of the queue wait (ltn) and the start of the submit (dt).
                long s0 = System.nanoTime();
                try {
                    mut_kinesis.submitAllRecords();
                    long s1 = System.nanoTime();
                    mLog.v("RECORDER.SUBMIT.OK", "dt", (s1 - s0) / 1000000L, "ltn", (s0 - call) / 1000000L);
                } catch (AmazonClientException e) {
                    // Only AmazonClientException is caught here; any other runtime exception
                    // leaves the runnable on the handler thread.
                    mLog.e("RECORDER.SUBMIT.ERROR", "e", e);
                }
            }
        });
    }
}
