/*
 * Records audio from the default source into an AMR-NB file named by a millisecond value, inside a
 * temp folder under StorageUtils.rootDirectory. A client binds, gets this instance from
 * LocalBinder.getService, then calls prepareRecording, startRecording and stopRecording in that
 * order, and reads the file with getOutputPath. The recorder and outputPath are the shared state:
 * a failed prepare or stop releases the recorder and sets outputPath to null. onDestroy stops and
 * releases any recorder still held.
 */
package com.calterix.ringtonemanagerlite.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;

import app.storage.StorageUtils;

import java.io.File;
import java.io.IOException;

public class MediaRecorderService extends Service {

    /**
     * onBind hands this binder out, so bound clients in the same process call the service's
     * methods directly.
     */
    public final LocalBinder localBinder = new LocalBinder();
    public MediaRecorder mediaRecorder;
    /**
     * Empty before the first prepare, the file's absolute path after it, and null once a prepare
     * or stop has failed.
     */
    public String outputPath = "";

    public class LocalBinder extends Binder {

        public MediaRecorderService getService() {
            return MediaRecorderService.this;
        }
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * The file name is the argument plus ".amr", so 12345 gives "12345.amr"; each call builds a
     * new recorder and replaces the one held in mediaRecorder.
     */
    public void prepareRecording(long calendarInMillis) {
        File outputFile = new File(StorageUtils.rootDirectory + "/Ringtone Manager By Acme/.temp/",
                calendarInMillis + ".amr");

        try {

            // Set before the recorder is built; a failed prepare clears it again.
            outputPath = outputFile.getAbsolutePath();

            // MediaRecorder needs this order: source, then format, then output file and encoder,
            // then prepare.
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setOutputFile(outputFile.getAbsolutePath());
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.prepare();
        } catch (IllegalStateException | IOException e) {
            e.printStackTrace();
            // Nothing will be recorded: the recorder is freed and callers get no path.
            mediaRecorder.release();
            mediaRecorder = null;
            outputPath = null;
        }
    }

    /**
     * Does nothing until a prepare has succeeded; a start in the wrong recorder state throws
     * IllegalStateException, which is only logged.
     */
    public void startRecording() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.start();
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * After a successful stop the recorder is released and dropped, so another recording needs
     * prepareRecording again, while outputPath keeps the finished file.
     */
    public void stopRecording() {
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
                mediaRecorder.release();

                mediaRecorder = null;
            }
        } catch (RuntimeException e) {
            // Stop throws when nothing was recorded: the recorder is still freed, and callers get
            // no path to the empty file.
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            outputPath = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The stop is tried separately so that release still runs when stop throws.
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // A recorder never started, or one with nothing recorded, cannot stop.
                e.printStackTrace();
            }
            mediaRecorder.release();

            mediaRecorder = null;
        }
    }
}
