/*
 * Drives the app under Robolectric as a chosen phone and plays a file of frames into its camera.
 * launch sets the product code and builds the activity. surfaceCreated fires the camera view's
 * surface callbacks so the app opens its camera. run feeds each frame to that camera's preview
 * callback, then pauses and destroys the surface. The tests call the same static steps, and any
 * surface call needs an activity from launch first.
 */
package com.lorrerix.cameratest;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The start, not a test: Robolectric is the phone, and this class does the host's part and no more.
 * It launches the app as the phone with product code full_h910be_v13_r_xc_t4255c, brings up the
 * camera view's surface, hands each 1920x1080 NV21 frame of the file named by -Dframes to the
 * opened camera's preview callback, as the sensor would, and then leaves the app.
 *    mvn -q test -Dtest=CameraTestLauncher -Dframes=frames.nv21
 * The tests start the app through the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraTestLauncher
   {
   static ActivityController<CameraTestMainActivity> launch(String product)
      {
      ShadowLog.stream = System.out;
      // Must come before the activity is built, because the activity picks its device class from
      // this code.
      ShadowBuild.setProduct(product);
      return Robolectric.buildActivity(CameraTestMainActivity.class).setup();
      }
   /**
    * What Android does when the camera view's surface comes up.
    */
   static Camera surfaceCreated(CameraTestMainActivity activity)
      {
      SurfaceHolder holder = activity.cameraView.getHolder();
      // Robolectric fires no surface events itself, so each callback the app registered gets the
      // created event and then the changed one, sized to the laid-out view.
      for (SurfaceHolder.Callback callback : surfaceCallbacks(activity))
         {
         callback.surfaceCreated(holder);
         callback.surfaceChanged(holder, PixelFormat.OPAQUE,
            activity.cameraView.getWidth(), activity.cameraView.getHeight());
         }
      // Reflection reads the device's camera field, which is null when nothing was opened, as for
      // a camera id the phone lacks.
      return ReflectionHelpers.getField(activity.device, "camera");
      }
   static void surfaceDestroyed(CameraTestMainActivity activity)
      {
      for (SurfaceHolder.Callback callback : surfaceCallbacks(activity))
         callback.surfaceDestroyed(activity.cameraView.getHolder());
      }
   static Iterable<SurfaceHolder.Callback> surfaceCallbacks(CameraTestMainActivity activity)
      {
      return ((ShadowSurfaceView) Shadow.extract(activity.cameraView)).getFakeSurfaceHolder().getCallbacks();
      }

   @Test public void run() throws IOException
      {
      String frames = System.getProperty("frames");
      if (frames == null) throw new IllegalArgumentException("name the frames file: -Dframes=<file>");
      ActivityController<CameraTestMainActivity> controller = launch("full_h910be_v13_r_xc_t4255c");
      CameraTestMainActivity activity = controller.get();
      Camera camera = surfaceCreated(activity);
      // Frame size comes from the device's own buffer, 1920*1080*3/2 = 3110400 bytes for this
      // phone.
      int frameSize = activity.device.newFrameBuffer().length, count = 0;
      try (InputStream in = new FileInputStream(frames))
         {
         // Each frame gets a new array, since the callback can keep the buffer it was given. A
         // short read at end of file stops the loop and drops a partial last frame.
         for (byte[] frame = new byte[frameSize]; in.readNBytes(frame, 0, frameSize) == frameSize;
              frame = new byte[frameSize])
            {
            shadowOf(camera).invokePreviewCallback(frame);
            ++count;
            }
         }
      System.out.println(count + " frames handed to the camera's preview callback");
      controller.pause();
      surfaceDestroyed(activity);
      }
   }
