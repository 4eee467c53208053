/*
 * Records video with sound from the camera into one fixed file, with a preview on a full-screen
 * landscape surface. A single button alternates between two states, chosen by isRecording. When
 * idle, a click opens the camera, unlocks it for a new MediaRecorder, prepares the recorder and
 * starts it. When recording, a click stops the recorder, releases the recorder and the camera, and
 * resets the label. Losing the preview surface drops any recording in progress and always closes
 * the activity.
 */
package com.cyveno.notebooks.pro;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import java.io.IOException;

public class DiaryVideoRecorder extends Activity implements
        SurfaceHolder.Callback, View.OnClickListener {

    MediaRecorder recorder;

    SurfaceHolder surfaceHolder;

    boolean isRecording = false;

    Camera camera;

    private void setButtonText(String text) {
        Button button = findViewById(R.id.diary_start_video_record);
        button.setText(text);
    }

    private boolean prepareRecorder() {

        // Camera.open() gives the first back-facing camera; each recording opens it anew because a
        // finished recording releases it.
        camera = Camera.open();

        recorder = new MediaRecorder();

        // The camera must be unlocked before setCamera so the recorder can use it; releaseRecorder
        // locks it again.
        camera.unlock();

        recorder.setCamera(camera);

        // Both sources must be set before setProfile, which then applies the output format,
        // encoders and frame size from the high-quality profile.
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);

        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        recorder.setProfile(CamcorderProfile
                .get(CamcorderProfile.QUALITY_HIGH));

        recorder.setOutputFile("/sdcard/.a/camera_recording.mp4");

        // The surface comes from the holder set in onCreate; prepare() is called only after every
        // setting above is in place.
        recorder.setPreviewDisplay(surfaceHolder.getSurface());

        try {
            recorder.prepare();

        } catch (IllegalStateException e) {
            Log.d("VideoRecorder", "IllegalStateException preparing MediaRecorder: "
                    + e.getMessage());
            // On failure the recorder is released and the camera relocked here; the caller then
            // releases the camera too.
            releaseRecorder();
            return false;
        } catch (IOException e) {
            Log.d("VideoRecorder", "IOException preparing MediaRecorder: "
                    + e.getMessage());
            releaseRecorder();
            return false;
        }

        return true;
    }

    /**
     * Resets and releases the recorder and locks the camera again. It does nothing once recorder
     * is null, so a second call, as in onClick's failure branch, is harmless.
     */
    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            camera.lock();
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onClick(View v) {
        // stop() is reached only after start() succeeded, because isRecording is set only then.
        // It throws when no valid data was recorded yet, as when Stop follows Capture at once;
        // the recorder and camera are released all the same.
        if (isRecording) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // nothing usable was recorded
            }
            releaseRecorder();
            camera.lock();
            // the camera is opened again for the next recording
            releaseCamera();
            setButtonText("Capture");
            isRecording = false;

        } else {

            if (prepareRecorder()) {

                // start() runs only after prepare() succeeded, and isRecording turns true only
                // once start() has returned.
                recorder.start();

                setButtonText("Stop");

                isRecording = true;

            } else {

                releaseRecorder();
                releaseCamera();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide the window title.      
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature is requested before setContentView, the order the platform requires.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.video_reord_layout);

        SurfaceView cameraSurface = findViewById(R.id.diary_video_recorder_view);

        surfaceHolder = cameraSurface.getHolder();

        surfaceHolder.addCallback(this);

        // Push buffers are the surface type older platform versions need for camera preview; newer
        // ones set it on their own.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        findViewById(R.id.diary_start_video_record).setOnClickListener(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // A recording cut off by the surface going away is released without stop(). The activity
        // finishes in every case, so it never outlives its preview.
        if (isRecording) {
            releaseRecorder();
            releaseCamera();
            isRecording = false;
        }
        finish();
    }
}
