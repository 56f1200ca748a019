/*
 * Checks the device layer behind the app's camera. Each test launches the app as the same phone
 * and fires the surface callbacks so the device opens its camera. The test then calls the device
 * directly and reads the results back from the camera's parameters and the log. frames feeds
 * zero-filled frames of the device's buffer size, and these count toward the frame skipping in
 * autoExposure.
 */
package com.lorrerix.cameratest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import com.lorrerix.iris_demo.IrisMobileDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * What the device layer does, through the device class that the app creates for its product code,
 * with the camera opened by the camera view's surface callback as in the app.
 */
@RunWith(RobolectricTestRunner.class)
public class IrisMobileDeviceTest
   {
   /**
    * These fields are set up anew for every test, so the camera is already open when each test
    * body starts.
    */
   CameraTestMainActivity activity = CameraTestLauncher.launch("full_h910be_v13_r_xc_t4255c").get();
   IrisMobileDevice device = activity.device;
   Camera camera = CameraTestLauncher.surfaceCreated(activity);

   int shutterSpeed() { return CameraTestMainActivityTest.parameter(camera, "shutter-speed"); }
   void frames(int count)
      {
      for (int i=0; i < count; ++i)
         shadowOf(camera).invokePreviewCallback(new byte[device.newFrameBuffer().length]);
      }

   @Test public void openStartsExposureAt1500AndSurfaceEndReleases()
      {
      assertEquals(1500, shutterSpeed());
      assertEquals(0, CameraTestMainActivityTest.parameter(camera, "analog-gain"));
      CameraTestLauncher.surfaceDestroyed(activity);
      assertTrue(shadowOf(camera).isReleased());
      // a camera id the phone lacks opens nothing
      device.setCameraIdToOpen(-1);
      assertNull(CameraTestLauncher.surfaceCreated(activity));
      }

   @Test public void autoExposureCutsBrightRaisesDarkSkipsThreeFramesAndKeepsRange()
      {
      // autoExposure(250, 100) cuts 1500 to 1312. A call after only two more frames changes
      // nothing, and one after a third frame raises the speed to 1574.
      device.autoExposure(250, 100);
      assertEquals(1312, shutterSpeed());
      frames(2);
      device.autoExposure(100, 100);
      assertEquals(1312, shutterSpeed());
      frames(1);
      device.autoExposure(100, 100);
      assertEquals(1574, shutterSpeed());
      frames(3);
      // With the same first value of 200, a second value of 180 lowers the speed to 1377, while
      // 100 leaves it unchanged.
      device.autoExposure(200, 180);
      assertEquals(1377, shutterSpeed());
      frames(3);
      device.autoExposure(200, 100);
      assertEquals(1377, shutterSpeed());
      // Repeated dark and bright readings end at the range limits 3000 and 40 and never go past
      // them.
      for (int i=0; i < 10; ++i) { frames(3); device.autoExposure(0, 0); }
      assertEquals(3000, shutterSpeed());
      for (int i=0; i < 40; ++i) { frames(3); device.autoExposure(255, 255); }
      assertEquals(40, shutterSpeed());
      }

   @Test public void lockExposureScalesBy128thsAndZeroRestoresTheFirstValue()
      {
      // Each call scales the current speed by its value over 128: 1500*64/128 = 750, then
      // 750*64/128 = 375. A value of 0 returns to the 1500 set at opening.
      device.lockExposure(64);
      assertEquals(750, shutterSpeed());
      device.lockExposure(64);
      assertEquals(375, shutterSpeed());
      device.lockExposure(0);
      assertEquals(1500, shutterSpeed());
      }

   @Test public void testValuesAreClampedAndSettingsReadTheOpenCamera()
      {
      int[] min = new int[1], max = new int[1], current = new int[1];
      // Out-of-range values are clamped: 5000 to the maximum 3000 and -5 to the minimum 0, and
      // later 1 to 40 and 500 to 100.
      device.testExposure(5000);
      device.testGain(-5);
      device.getExposureSetting(min, max, current);
      assertArrayEquals(new int[] {40, 3000, 3000}, new int[] {min[0], max[0], current[0]});
      device.getGainSetting(min, max, current);
      assertArrayEquals(new int[] {0, 100, 0}, new int[] {min[0], max[0], current[0]});
      device.testExposure(1);
      device.testGain(500);
      device.getExposureSetting(min, max, current);
      assertEquals(40, current[0]);
      device.getGainSetting(min, max, current);
      assertEquals(100, current[0]);
      }

   @Test public void frameRateIsLoggedWhenFramesArrive()
      {
      frames(1);
      // The device logs under its own toString as tag, and one frame gives exactly one frame-rate
      // line.
      assertEquals(1, ShadowLog.getLogsForTag(device.toString()).size());
      assertTrue(ShadowLog.getLogsForTag(device.toString()).get(0).msg.startsWith("Camera Preview Frame rate"));
      }
   }
