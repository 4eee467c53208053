/*
 * Robolectric tests of DiaryVideoRecorder's record button and of how it gives back camera and
 * recorder. Before each test a back camera and a high-quality camcorder profile are registered
 * with the shadows. Each test builds the activity, clicks the button to start recording and keeps
 * the ShadowMediaRecorder of the screen's recorder. It then checks the recorder's state, the
 * camera field and the button label after a second click, or after the preview surface is
 * destroyed.
 */
package com.cyveno.notebooks.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;

/** DiaryVideoRecorder, started directly; Robolectric's camera and recorder shadows are the device. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/** A device with a back camera that records in high quality. */
	@Before
	public void backCamera() {
		// Camera 0 and its QUALITY_HIGH profile are the only ones registered; the first test's
		// width check of 1920 expects the recorder to have been set up from this profile.
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		// Arguments follow CamcorderProfile's fields in order: 30 s duration, quality, MPEG-4
		// file, H.264 video at 12 Mbit/s and 30 fps in 1920 by 1080, then AAC audio at 96 kbit/s,
		// 48 kHz and two channels.
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30,
				CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
				12000000, 30, 1920, 1080, MediaRecorder.AudioEncoder.AAC, 96000, 48000, 2));
	}

	@Test
	public void captureStartsAndStopEndsARecording() {
		DiaryVideoRecorder screen = Robolectric.buildActivity(DiaryVideoRecorder.class).setup().get();
		Button button = (Button) screen.findViewById(R.id.diary_start_video_record);

		button.performClick();
		// The shadow is kept in a local as soon as recording starts, so its state can still be
		// read after Stop has released the recorder.
		ShadowMediaRecorder recording = shadowOf(screen.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
		assertEquals(MediaRecorder.VideoSource.CAMERA, recording.getVideoSource());
		assertEquals(MediaRecorder.AudioSource.CAMCORDER, recording.getAudioSource());
		assertEquals(1920, recording.getVideoWidth());
		assertEquals("Stop", button.getText().toString());

		button.performClick();
		// Stop must release the recorder, not merely stop it, and must clear the camera field.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		assertNull(screen.camera);
		assertEquals("Capture", button.getText().toString());
	}

	@Test
	public void losingThePreviewWhileRecordingReleasesTheDevicesAndCloses() {
		DiaryVideoRecorder screen = Robolectric.buildActivity(DiaryVideoRecorder.class).setup().get();
		screen.findViewById(R.id.diary_start_video_record).performClick();
		ShadowMediaRecorder recording = shadowOf(screen.recorder);
		// The SurfaceHolder.Callback method is called directly with the screen's own holder, as
		// the platform would call it when the preview surface goes away during a recording.
		screen.surfaceDestroyed(screen.surfaceHolder);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		assertNull(screen.camera);
		assertFalse(screen.isRecording);
		assertTrue(screen.isFinishing());
	}

	/** A recorder with no valid data yet, as when Stop follows Capture at once: its stop() throws, as the platform's does. */
	@Implements(MediaRecorder.class)
	public static class NoDataYet extends ShadowMediaRecorder {
		/**
		 * Only stop() is replaced; every other recorder call keeps ShadowMediaRecorder's
		 * behaviour, so release() still moves the state to RELEASED.
		 */
		@Implementation
		protected void stop() {
			throw new RuntimeException("stop failed.");
		}
	}

	/**
	 * The shadow applies to this test only, so here the second click's stop() throws, and the
	 * screen must still release recorder and camera and reset the label.
	 */
	@Test
	@Config(shadows = NoDataYet.class)
	public void stopAtOnceAfterCaptureStillReleasesTheDevices() {
		DiaryVideoRecorder screen = Robolectric.buildActivity(DiaryVideoRecorder.class).setup().get();
		Button button = (Button) screen.findViewById(R.id.diary_start_video_record);
		button.performClick();
		ShadowMediaRecorder recording = shadowOf(screen.recorder);
		button.performClick();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		assertNull(screen.camera);
		assertEquals("Capture", button.getText().toString());
	}
}
