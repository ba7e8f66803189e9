/*
 * Drives a camera preview and a MediaRecorder through the SurfaceHolder callbacks and a single
 * button. The camera and recorder fields are the only state: a non-null recorder means a recording
 * is running, and openCamera skips when the camera is already open. The button's click listener
 * decides between starting and stopping. release() frees both fields and is reached from the
 * second press, from a failed start and from onDestroy.
 */
package com.dorrobex.polyv;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.uzmap.pkg.uzcore.UZResourcesIDFinder;

import java.io.File;
import java.io.IOException;

/**
 * Recording screen opened by PolyvRecordModule with the extras "dir" and "fileName": a camera
 * preview and one button. The first press records video and sound into dir/fileName, the second
 * stops and closes the screen.
 */
public class RecordActivity extends Activity implements SurfaceHolder.Callback {

    private static final String TAG = RecordActivity.class.getSimpleName();

    private SurfaceView preview;
    private Button recordButton;
    private Camera camera;
    private MediaRecorder recorder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and view ids are looked up by name through UZResourcesIDFinder at run time,
        // not through compiled R constants.
        setContentView(UZResourcesIDFinder.getResLayoutID("mo_polyv_record"));
        preview = (SurfaceView) findViewById(UZResourcesIDFinder.getResIdID("preview"));
        preview.getHolder().addCallback(this);
        recordButton = (Button) findViewById(UZResourcesIDFinder.getResIdID("record"));
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The recorder field is the only flag. After the stop branch, onDestroy calls
                // release again, finds both fields null and does nothing.
                if (recorder == null) {
                    startRecording();
                } else {
                    release();
                    finish();
                }
            }
        });
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    private void openCamera() {
        // The camera can be opened either by surfaceCreated or by startRecording when the surface
        // came later. This guard keeps the second path from opening it twice.
        if (camera != null) {
            return;
        }
        camera = Camera.open();
        try {
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
        } catch (IOException e) {
            // A preview failure is only logged; the camera stays open and recording can still be
            // attempted.
            Log.e(TAG, "preview", e);
        }
    }

    private void startRecording() {
        File dir = new File(getIntent().getStringExtra("dir"));
        // The mkdirs result is ignored, so an existing directory is fine. A missing "dir" extra
        // throws in the File constructor above.
        dir.mkdirs();
        openCamera();
        // The camera must be unlocked before setCamera. The setters then follow MediaRecorder's
        // required order: sources before the output format, the format before encoders and output
        // file, and prepare before start.
        camera.unlock();
        recorder = new MediaRecorder();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        recorder.setOutputFile(new File(dir, getIntent().getStringExtra("fileName")).getAbsolutePath());
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
        try {
            recorder.prepare();
            recorder.start();
            recordButton.setText("停止");
        } catch (IOException e) {
            Log.e(TAG, "record", e);
            // After release both fields are null, so the next press starts over from openCamera.
            release();
        }
    }

    /** Stops a running recording and frees the recorder and the camera. */
    private void release() {
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            // Nulling the field after release is what makes the click listener start a new
            // recording next time, and what makes repeated release calls skip.
            recorder = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onDestroy() {
        // This covers leaving the screen without the second press, so the camera is not left held.
        release();
        super.onDestroy();
    }
}
