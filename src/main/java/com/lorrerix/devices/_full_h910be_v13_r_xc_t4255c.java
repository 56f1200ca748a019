/*
 * Device profile for a camera whose exposure is driven through the "shutter-speed" and
 * "analog-gain" camera parameters. autoExposure steps exposure down or up by a fixed ratio from
 * brightness figures, then waits three preview frames, counted down in onPreviewFrame, before
 * reacting again. Exposure changes go through setExposure, which clamps to 40..3000 and pushes
 * parameters while a camera is open. lockExposure saves the current value in o_exposure and scales
 * it, restoring the saved value when called with 0. Fixed getters report the 1920x1080 preview
 * size, camera id 1, portrait and mirrored preview.
 */
package com.lorrerix.devices;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import com.lorrerix.iris_demo.IrisMobileDevice;

import java.io.File;

public class _full_h910be_v13_r_xc_t4255c extends IrisMobileDevice {
    /**
     * Last requested exposure; it starts at 3000, but openCamera resets it to 1500.
     */
    private int m_exposure = Def_Exposure;
    /**
     * Exposure saved by lockExposure before scaling, or -1 while no lock is active.
     */
    private int o_exposure = -1;
    final int max_int_time = 3000;
    final public static int width=1920;
    final public static int height=1080;
    final private static int Def_Exposure	= 3000;
    final private static int Def_MinExposureDynamic = 40;
    final public static int nominalResolution = 150;

    final public static int  cameraResolution = 3830;

    final public static int whiteBalance = 1;

    /**
     * Fixed at class load: 180 if a file named "rotated" exists at the external storage root, else
     * 0.
     */
    final public static  int rotation;

    static{
        File f = new File(Environment.getExternalStorageDirectory(), "rotated");
        if (f.exists())
            rotation = 180;
        else
            rotation = 0;
    }

    public _full_h910be_v13_r_xc_t4255c(Camera.PreviewCallback  callback) {
        super(callback);
    }

    /**
     * A 90th percentile of 250 or more, or an average of 180 or more, cuts exposure by 1/8; a 90th
     * percentile below 160 raises it by 1/5; anything else leaves it unchanged. With integer math,
     * 1500 becomes 1312 or 1800.
     */
    public void autoExposure(int bright_90per, int bright_avg){
        Log.i("DeviceLog", String.format("AutoExposure ShutterSpeed %d, p90 = %d, median = %d" ,m_exposure, bright_90per, bright_avg));
        getSetting();
        if(countAeSkip <=0)
        {
            if (bright_90per >= 250 || bright_avg >= 180)
            {
                m_exposure = m_exposure * 7 / 8;
                setExposure(m_exposure);
                // Further calls do nothing until onPreviewFrame has counted this back to 0, three
                // frames later.
                countAeSkip = 3;
            }
            else if (bright_90per < 160)
            {
                m_exposure = m_exposure * 6 / 5;
                setExposure(m_exposure);
                countAeSkip = 3;
            }
        }

    }

    /**
     * Frames left before autoExposure may adjust again; it drops by one per preview frame and
     * stops at 0.
     */
    int countAeSkip = 0;
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if(countAeSkip > 0)
            countAeSkip --;
        super.onPreviewFrame(data, camera);
    }

    /**
     * Reports the range 40..3000, and as current value the camera's "shutter-speed" or, with no
     * camera open, the minimum.
     */
    @Override
    public void getExposureSetting(int[] min, int[] max, int[] curr) {
        if (min != null && min.length >= 1)
            min[0] = Def_MinExposureDynamic;
        if (max != null && max.length >= 1)
            max[0] = Def_Exposure;

        int v = min[0];

        if (camera != null){
            Camera.Parameters parameters = camera.getParameters();
            v = parameters.getInt("shutter-speed");
        }
        if (curr != null && curr.length >= 1)
            curr[0] = v;
    }

    @Override
    public void getGainSetting(int[] min, int[]max, int[]curr) {
        if (min != null && min.length >= 1) min[0] = 0;
        if (max != null && max.length >= 1) max[0] = 100;

        int v = min[0];

        if (camera != null){
            Camera.Parameters parameters = camera.getParameters();
            v = parameters.getInt("analog-gain");
        }
        if (curr != null && curr.length >= 1)
            curr[0] = v;
    }

    /**
     * After clamping, stores the value in m_exposure even with no camera open; with a camera it
     * writes it as shutter speed with analog gain 0.
     */
    private void setExposure(int exposure) {
        if (exposure < Def_MinExposureDynamic)
            exposure = Def_MinExposureDynamic;
        if (exposure > Def_Exposure)
            exposure = Def_Exposure;

        m_exposure = exposure;
        if (camera != null){
            Camera.Parameters parameters = camera.getParameters();
            if (exposure > Def_Exposure){
                parameters.set("shutter-speed", Def_Exposure);
                parameters.set("analog-gain", 256 - 256 * Def_Exposure / exposure);
                Log.i("DeviceLog", "setExposure shutter-speed= " + String.format("%d", Def_Exposure));
                Log.i("DeviceLog", "setExposure analog-gain= " + String.format("%d", 256 - 256 * Def_Exposure / exposure));
            }
            else{
                parameters.set("shutter-speed", exposure);
                parameters.set("analog-gain", 0);
                Log.i("DeviceLog", " setExposure shutter-speed= " + String.format("%d", exposure));
                Log.i("DeviceLog", " setExposure analog-gain= " + String.format("%d", 0));
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * Like setExposure, but writes only the shutter speed and leaves gain as it is.
     */
    public void testExposure(int exposure){
        if (exposure < Def_MinExposureDynamic)
            exposure = Def_MinExposureDynamic;
        if (exposure > Def_Exposure)
            exposure = Def_Exposure;

        m_exposure = exposure;
        if (camera != null){
            Camera.Parameters parameters = camera.getParameters();
            if (exposure > Def_Exposure){
                parameters.set("shutter-speed", Def_Exposure);
            }
            else{
                parameters.set("shutter-speed", exposure);
            }
            camera.setParameters(parameters);
        }
    }

    /**
     * Clamps gain to 0..100 and writes it directly, without touching m_exposure.
     */
    public void testGain(int gain){
        if (gain < 0)
            gain = 0;
        if (gain > 100)
            gain = 100;

        if (camera != null){
            Camera.Parameters parameters = camera.getParameters();
            parameters.set("analog-gain", gain);
            camera.setParameters(parameters);
        }
    }

    public void getSetting(){
        if (camera != null){
            Camera.Parameters parameters = camera.getParameters();
            int v = parameters.getInt("analog-gain");
            v = parameters.getInt("shutter-speed");
        }
    }

    @Override
    protected boolean openCamera(int cameraId) {
        if (!super.openCamera(cameraId))
            return false;
        // Each open starts from an exposure of 1500 and clears any saved lock value.
        m_exposure  = 1500;
        o_exposure = -1;
        setExposure(m_exposure);
        return true;
    }

    @Override
    protected void closeCamera() {
        super.closeCamera();
    }

    @Override
    protected void initParam(Camera.Parameters parameters) {
        parameters.setPreviewSize(getWidth(), getHeight());
        // The second call overrides the first, so the flash ends in torch mode.
        parameters.setFlashMode("on");
        parameters.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH);
    }

    @Override
    public int getCameraId() {
        return 1;
    }

    @Override
    public int[] getCameraIds() {
        return new int[]{1};
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getNominalResolution() {
        return nominalResolution;
    }

    @Override
    public int getCameraResolution() {
        return cameraResolution;
    }

    @Override
    public int getRotation() {
        return rotation;

    }

    @Override
    public boolean isPortrait() {
        return true;
    }

    @Override
    public boolean isPreviewMirrorImage() {
        return true;
    }

    /**
     * percentage is in 128ths: the new exposure is (m_exposure * percentage) >> 7, so 64 halves
     * 1500 to 750. Only the first non-zero call saves the original, and later calls scale the
     * already changed m_exposure, so a second 64 gives 375. Calling with 0 restores the saved
     * value and clears it.
     */
    @Override
    public void lockExposure(int percentage) {
        if (percentage == 0)
        {
            if (o_exposure != -1)
            {
                setExposure(o_exposure);
                o_exposure = -1;
            }
        }
        else
        {
            if (o_exposure == -1)
            {
                o_exposure = m_exposure;
            }
            setExposure(m_exposure * percentage >> 7);
        }
    }

    @Override
    public int getWhiteBalance() {
        return whiteBalance;
    }
}
