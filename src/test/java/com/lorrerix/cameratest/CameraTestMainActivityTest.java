/*
 * Exercises the activity end to end under Robolectric. Each test launches its own activity as the
 * same phone, opens the camera by firing the surface callbacks through CameraTestLauncher, and
 * hands in NV21 frames through the shadow camera's preview callback. Results are read back from
 * the views, the camera parameters, the pixel buffer, files under the public Pictures folder, and
 * shadow state such as the vibrator and tone generator. Tests that need another phone or a marker
 * file destroy the launched activity first and launch again.
 */
package com.lorrerix.cameratest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lorrerix.devices._full_h910be_v13_r_xc_t4255c;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScaleGestureDetector;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * What the app does, through the activity as the manifest launches it, with its camera opened by
 * the camera view's surface callback and frames handed in by the camera's preview callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTestMainActivityTest
   {
   /**
    * NV21 for a 1920x1080 preview is a Y plane of one byte per pixel (2073600 bytes) followed by
    * interleaved chroma of half that size, 3110400 bytes in all.
    */
   static final int FRAME_BYTES = 1920*1080*3/2, Y_BYTES = 1920*1080;
   /**
    * JUnit makes a new instance for each test, so every test starts from its own freshly launched
    * activity.
    */
   ActivityController<CameraTestMainActivity> controller = CameraTestLauncher.launch("full_h910be_v13_r_xc_t4255c");
   CameraTestMainActivity activity = controller.get();

   /**
    * Fills the Y and chroma parts alike with one value, so a frame's bytes are easy to recognise
    * in pixels or written files.
    */
   static byte[] frame(int value)
      {
      byte[] frame = new byte[FRAME_BYTES];
      Arrays.fill(frame, (byte) value);
      return frame;
      }
   static String text(View view) { return ((TextView) view).getText().toString(); }
   static int parameter(Camera camera, String name) { return camera.getParameters().getInt(name); }
   static File[] files(String subfolder)
      {
      // Gives null rather than an empty array when the subfolder was never created, which the
      // video test relies on.
      return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subfolder).listFiles();
      }

   @Test public void launchPicksTheDeviceByProductAndShowsItsRanges()
      {
      assertTrue(activity.device instanceof _full_h910be_v13_r_xc_t4255c);
      assertEquals("40", text(activity.findViewById(R.id.minExposureTextView)));
      assertEquals("3000", text(activity.findViewById(R.id.maxExposureTextView)));
      assertEquals("40", text(activity.exposureEdit));
      assertEquals("0", text(activity.findViewById(R.id.minGainTextView)));
      assertEquals("100", text(activity.findViewById(R.id.maxGainTextView)));
      assertEquals("0", text(activity.gainEdit));
      // 320 wide screen, 1920x1080 preview
      assertEquals(320, activity.overlayView.getLayoutParams().width);
      // 320*1080/1920 = 180 keeps the overlay at the preview's aspect ratio.
      assertEquals(180, activity.overlayView.getLayoutParams().height);
      assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
      assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
      assertEquals(View.GONE, activity.findViewById(R.id.cameraRadioGroup).getVisibility());
      // a phone with no device class closes the app
      assertTrue(CameraTestLauncher.launch("unknown-phone").get().isFinishing());
      }

   @Test public void livePreviewOpensCameraAndDrawsFramesGray()
      {
      Camera camera = CameraTestLauncher.surfaceCreated(activity);
      ShadowCamera shadow = shadowOf(camera);
      assertEquals(1, ShadowCamera.getLastOpenedCameraId());
      assertEquals(1920, camera.getParameters().getPreviewSize().width);
      assertEquals(1080, camera.getParameters().getPreviewSize().height);
      assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
      assertEquals(2, shadow.getAddedCallbackBuffers().size());
      assertEquals(FRAME_BYTES, shadow.getAddedCallbackBuffers().get(0).length);
      assertTrue(shadow.isPreviewing());
      byte[] frame = frame(0x80);
      shadow.invokePreviewCallback(frame);
      // A Y value of 0x80 becomes opaque gray 0xff808080, one int pixel per Y byte, so the chroma
      // takes no part in the drawn image.
      for (int pixel : activity.pixels) assertEquals(0xff808080, pixel);
      assertEquals(Y_BYTES, activity.pixels.length);
      // After drawing, the handed-in frame is among the callback buffers again, queued for reuse.
      assertTrue(shadow.getAddedCallbackBuffers().contains(frame));
      }

   @Test public void cameraButtonTogglesViewsAndControlsAndPauseStopsThem()
      {
      // The camera runs from launch, so the first click stops it and disables the exposure,
      // picture and video controls, and the second click starts it again.
      activity.cameraButton.performClick();
      assertEquals("Start Camera", text(activity.cameraButton));
      assertEquals(View.INVISIBLE, activity.overlayView.getVisibility());
      assertEquals(View.INVISIBLE, activity.cameraView.getVisibility());
      assertFalse(activity.exposureSeekBar.isEnabled() || activity.exposureEdit.isEnabled()
                  || activity.picturesButton.isEnabled() || activity.videoButton.isEnabled());
      activity.cameraButton.performClick();
      assertEquals("Stop Camera", text(activity.cameraButton));
      assertEquals(View.VISIBLE, activity.overlayView.getVisibility());
      assertEquals(View.VISIBLE, activity.cameraView.getVisibility());
      assertTrue(activity.exposureSeekBar.isEnabled() && activity.exposureEdit.isEnabled()
                 && activity.picturesButton.isEnabled() && activity.videoButton.isEnabled());
      // Starts the vibrator so the test can check that pause cancels it along with the camera.
      activity.vibratorButton.performClick();
      controller.pause();
      assertEquals("Start Camera", text(activity.cameraButton));
      assertEquals(View.INVISIBLE, activity.cameraView.getVisibility());
      assertEquals("Start Vibrator", text(activity.vibratorButton));
      assertTrue(shadowOf(activity.vibrator).isCancelled());
      }

   @Test public void exposureSeekBarAndFieldDriveShutterSpeedWithinRange()
      {
      Camera camera = CameraTestLauncher.surfaceCreated(activity);
      // Progress is a percentage of the range: 40 + (3000 - 40) * 50 / 100 = 1520, written both to
      // the field and to the shutter-speed parameter.
      activity.exposureSeekBar.setProgress(50);
      assertEquals("1520", text(activity.exposureEdit));
      assertEquals(1520, parameter(camera, "shutter-speed"));
      // Text above the maximum is clamped to 3000 and moves the seek bar to its end, while empty
      // text falls back to the minimum 40.
      activity.exposureEdit.setText("5000");
      assertEquals("3000", text(activity.exposureEdit));
      assertEquals(3000, parameter(camera, "shutter-speed"));
      assertEquals(100, activity.exposureSeekBar.getProgress());
      activity.exposureEdit.setText("");
      assertEquals("40", text(activity.exposureEdit));
      assertEquals(40, parameter(camera, "shutter-speed"));
      }

   @Test public void gainSeekBarAndFieldDriveAnalogGainWithinRange()
      {
      Camera camera = CameraTestLauncher.surfaceCreated(activity);
      // Gain runs from 0 to 100, so progress maps one to one onto analog-gain, and 500 typed in is
      // clamped to 100.
      activity.gainSeekBar.setProgress(30);
      assertEquals("30", text(activity.gainEdit));
      assertEquals(30, parameter(camera, "analog-gain"));
      activity.gainEdit.setText("500");
      assertEquals("100", text(activity.gainEdit));
      assertEquals(100, parameter(camera, "analog-gain"));
      }

   @Test public void autoGainSetsZeroAndDisablesGainControlsUntilUnchecked()
      {
      Camera camera = CameraTestLauncher.surfaceCreated(activity);
      activity.gainSeekBar.setProgress(30);
      CompoundButton autoGain = activity.findViewById(R.id.gainAutoCheckBox);
      // Checking auto gain writes 0 to analog-gain, overriding the 30 just set, and unchecking it
      // re-enables the gain seek bar and field.
      autoGain.performClick();
      assertEquals(0, parameter(camera, "analog-gain"));
      assertFalse(activity.gainSeekBar.isEnabled() || activity.gainEdit.isEnabled());
      autoGain.performClick();
      assertTrue(activity.gainSeekBar.isEnabled() && activity.gainEdit.isEnabled());
      }

   @Test public void takePictureWritesTheNextFramesYPlaneAndBeeps() throws Exception
      {
      Camera camera = CameraTestLauncher.surfaceCreated(activity);
      // The click asks for one picture, taken from the next frame only, so the second frame of 8s
      // writes no further file.
      activity.picturesButton.performClick();
      byte[] frame = frame(7);
      // This last byte lies in the chroma part, so a file equal to the first Y_BYTES bytes shows
      // that only the Y plane is saved.
      frame[FRAME_BYTES-1] = 9;
      shadowOf(camera).invokePreviewCallback(frame);
      shadowOf(camera).invokePreviewCallback(frame(8));
      File[] pictures = files("Pictures");
      assertEquals(1, pictures.length);
      assertTrue(pictures[0].getName().endsWith(".raw"));
      assertArrayEquals(Arrays.copyOf(frame, Y_BYTES), Files.readAllBytes(pictures[0].toPath()));
      assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
      }

   @Test public void saveVideoAppendsEveryFrameUntilStopped() throws Exception
      {
      Camera camera = CameraTestLauncher.surfaceCreated(activity);
      activity.videoButton.performClick();
      assertEquals("Stop Saving", text(activity.videoButton));
      shadowOf(camera).invokePreviewCallback(frame(1));
      // a picture asked for while saving leaves the video alone
      activity.picturesButton.performClick();
      shadowOf(camera).invokePreviewCallback(frame(2));
      // Stopping closes the video before frame 3 arrives, so the file holds two Y planes: frame
      // 1's at offset 0 and frame 2's at offset Y_BYTES.
      activity.videoButton.performClick();
      assertEquals("Save Video", text(activity.videoButton));
      // The picture asked for while saving produced no file, so the Pictures folder does not exist
      // at all.
      assertNull(files("Pictures"));
      shadowOf(camera).invokePreviewCallback(frame(3));
      File[] videos = files("Videos");
      assertEquals(1, videos.length);
      byte[] written = Files.readAllBytes(videos[0].toPath());
      assertEquals(2*Y_BYTES, written.length);
      assertEquals(1, written[0]);
      assertEquals(2, written[Y_BYTES]);
      }

   @Test public void gridAndVibratorButtonsToggle()
      {
      activity.gridButton.performClick();
      assertEquals("Grid Lines Off", text(activity.gridButton));
      activity.gridButton.performClick();
      assertEquals("Grid Lines On", text(activity.gridButton));
      assertTrue(ShadowLog.getLogsForTag("mac").get(0).msg.startsWith("mac:"));
      activity.vibratorButton.performClick();
      assertEquals("Stop Vibrator", text(activity.vibratorButton));
      // 6*60*1000 ms is a single vibration of six minutes.
      assertEquals(6*60*1000, shadowOf(activity.vibrator).getMilliseconds());
      assertTrue(shadowOf(activity.vibrator).isVibrating());
      activity.vibratorButton.performClick();
      assertEquals("Start Vibrator", text(activity.vibratorButton));
      assertTrue(shadowOf(activity.vibrator).isCancelled());
      }

   /**
    * Uses the same down and event time for a single pointer, and sends it through normal dispatch
    * so the overlay's own touch and click handling run.
    */
   static void touch(View view, int action, float x, float y)
      {
      long now = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
      }

   @Test public void overlayZoomsWithinLimitsDragsWithinBoundsAndTapsAsClick()
      {
      TouchSurfaceView overlay = activity.overlayView;
      // a later layout pass, as Android makes, fits the image to the laid-out overlay
      overlay.requestLayout();
      // Running the main looper carries out the queued layout before any pinch is applied.
      shadowOf(Looper.getMainLooper()).idle();
      // Robolectric gives no real pinch, so the test sets focus and factor on the shadow detector
      // and calls the overlay's own listener directly.
      ShadowScaleGestureDetector pinch = shadowOf(overlay.scaleDetector);
      pinch.setFocusXY(160, 90);
      // A factor of 20 is held at the upper limit of 10, and 0.01 then brings the scale down to
      // the lower limit of 1.
      pinch.setScaleFactor(20f);
      pinch.getListener().onScale(overlay.scaleDetector);
      assertEquals(10f, overlay.scale, 0f);
      pinch.setScaleFactor(0.01f);
      pinch.getListener().onScale(overlay.scaleDetector);
      assertEquals(1f, overlay.scale, 0f);
      pinch.setScaleFactor(2f);
      pinch.getListener().onScale(overlay.scaleDetector);
      float[] values = new float[9];
      overlay.matrix.getValues(values);
      // Zooming by 2 about the focus (160, 90) from scale 1 shifts by focus * (1 - 2), which gives
      // the translation (-160, -90).
      assertEquals(-160f, values[2], 0.01f);
      assertEquals(-90f, values[5], 0.01f);
      // x moves against the finger, as the preview is drawn mirrored
      touch(overlay, MotionEvent.ACTION_DOWN, 100, 100);
      touch(overlay, MotionEvent.ACTION_MOVE, 80, 90);
      overlay.matrix.getValues(values);
      // The finger moved by (-20, -10): x translation goes from -160 to -140, against the finger,
      // and y goes from -90 to -100, with it.
      assertEquals(-140f, values[2], 0.01f);
      assertEquals(-100f, values[5], 0.01f);
      touch(overlay, MotionEvent.ACTION_MOVE, 80, 1000);
      touch(overlay, MotionEvent.ACTION_UP, 80, 1000);
      overlay.matrix.getValues(values);
      // A drag far downwards would push y above 0, so it stops at 0 with the image's top edge at
      // the overlay's top.
      assertEquals(0f, values[5], 0.01f);
      final boolean[] clicked = {false};
      overlay.setOnClickListener(v -> clicked[0] = true);
      touch(overlay, MotionEvent.ACTION_DOWN, 50, 50);
      // A one-pixel move between down and up still counts as a tap, so the click listener fires.
      touch(overlay, MotionEvent.ACTION_UP, 51, 51);
      assertTrue(clicked[0]);
      }

   @Test public void rotated180MarkerDrawsTheFrameReversed() throws Exception
      {
      // The launched activity is torn down first, so the relaunch starts with the marker file
      // already present.
      controller.pause().stop().destroy();
      new File(Environment.getExternalStorageDirectory(), "rotated180").createNewFile();
      activity = CameraTestLauncher.launch("full_h910be_v13_r_xc_t4255c").get();
      Camera camera = CameraTestLauncher.surfaceCreated(activity);
      byte[] frame = frame(0x10);
      frame[Y_BYTES-1] = 0x20;
      shadowOf(camera).invokePreviewCallback(frame);
      // Only the last Y byte is 0x20, and it lands in pixel 0 while pixel Y_BYTES-1 takes the
      // first byte, so the Y plane is drawn in reverse order.
      assertEquals(0xff202020, activity.pixels[0]);
      assertEquals(0xff101010, activity.pixels[Y_BYTES-1]);
      }

   @Test public void phoneWithTwoCamerasChoosesByRadioButtonAndHidesMissingGain()
      {
      controller.pause().stop().destroy();
      // This product code matches the _two_camera_phone device class, which reports cameras 0 and
      // 1.
      activity = CameraTestLauncher.launch("two-camera-phone").get();
      RadioGroup cameras = activity.findViewById(R.id.cameraRadioGroup);
      assertEquals(View.VISIBLE, cameras.getVisibility());
      assertEquals(2, cameras.getChildCount());
      // Each radio button is labelled with a leading space and its camera, here " Camera 1" for id
      // 1.
      assertEquals(" Camera 1", text(cameras.getChildAt(1)));
      cameras.getChildAt(1).performClick();
      assertEquals(cameras.getChildAt(1).getId(), cameras.getCheckedRadioButtonId());
      assertEquals(View.VISIBLE, activity.cameraView.getVisibility());
      // The radio button picks the camera before the surface comes up, so the surface callback
      // opens id 1.
      CameraTestLauncher.surfaceCreated(activity);
      assertEquals(1, ShadowCamera.getLastOpenedCameraId());
      // The device reports a gain range of 0 to 0, and the test expects the gain controls to be
      // removed from the layout.
      assertEquals(View.GONE, activity.findViewById(R.id.gainSeekBarContainer).getVisibility());
      assertEquals(View.GONE, activity.findViewById(R.id.gainTextView).getVisibility());
      }
   }
