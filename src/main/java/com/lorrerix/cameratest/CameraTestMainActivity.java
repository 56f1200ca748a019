/*
 * Runs a camera test screen that shows each preview frame as a gray image and can save frames as
 * raw files. A device object is found by phone product code. It is built with this activity as its
 * preview callback and is registered for the camera view's surface callbacks. initDevice must run
 * first in onCreate, because the preview size, rotation and the exposure and gain ranges it fills
 * decide the layout and the controls. onPreviewFrame draws every frame and, while saveVideo is
 * set, appends it to rawOutput. Buttons and sliders only set flags and device values that this
 * callback and onPause read.
 */
package com.lorrerix.cameratest;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrerix.iris_demo.IrisMobileDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class CameraTestMainActivity extends Activity
   implements Camera.PreviewCallback
   {
   /**
    * The public pictures directory path, worked out once when the class loads.
    */
   static final String picturesDir=
      Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
   /**
    * Shared by every instance and stays null if the tone generator cannot be created; beep checks
    * for that.
    */
   static ToneGenerator toneGenerator;
   static
      {
      try { toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME); }
      catch (Exception e) {}
      }
   /**
    * bitmapPaint is created on the first drawn frame and then reused.
    */
   Paint overlayPaint = null, bitmapPaint = null;
   
   /**
    * One-element arrays, so the device's get*Setting calls can fill min, max and current as out
    * parameters; the listeners read and write index 0.
    */
   int[] exposureMin = new int[1], exposureMax = new int[1],
         exposureCurrent = new int[1], gainMin = new int[1],
         gainMax = new int[1], gainCurrent = new int[1];
   LinearLayout controlsContainer;
   TouchSurfaceView overlayView;
   CameraView cameraView;
   IrisMobileDevice device;
   EditText exposureEdit, gainEdit;
   SeekBar exposureSeekBar, gainSeekBar;
   TextWatcher exposureWatcher, gainWatcher;
   Button cameraButton, picturesButton, videoButton,
          vibratorButton, gridButton;
   SeekBar.OnSeekBarChangeListener exposureListener, gainListener;
   CompoundButton.OnCheckedChangeListener gainAutoListener;
   /**
    * cameraRunning starts true to match the views that are visible at launch. saveVideo makes
    * onPreviewFrame write frames. savePictureRequested makes writeFrame close the file after one
    * frame.
    */
   boolean cameraRunning = true, savePictureRequested = false,
           saveVideo = false, vibrating = false;
   Vibrator vibrator;
   /**
    * Non-null only while a picture or a video file is open; the picture button checks it to refuse
    * a second save.
    */
   PrintStream rawOutput = null;
   int previewWidth, previewHeight, rotation;
   public ArrayList<byte[]> frameBuffers = new ArrayList<>();
   /**
    * ARGB buffer for one frame, allocated on the first frame as previewWidth*previewHeight and
    * reused after that.
    */
   int[] pixels = null;
   
   /**
    * RGB only; gridPaint gets its alpha separately in onCreate.
    */
   private static int gridColor=0x33B5E5;
   int gridCellWidth, gridCellHeight;
   private boolean gridVisible = false;
   private Paint centerPaint =new Paint(), gridPaint =new Paint();

   public CameraTestMainActivity()
      {
      super();
      }
   /**
    * Covers only the exposure and recording controls. Gain controls keep their own enabled state,
    * and exposure controls stay disabled when the device reports no exposure range.
    */
   void setControlsEnabled(boolean enabled)
      {
      exposureSeekBar.setEnabled(enabled && exposureMax[0] != 0);
      exposureEdit.setEnabled(enabled && exposureMax[0] != 0);
      picturesButton.setEnabled(enabled);
      videoButton.setEnabled(enabled);
      }
   
   /**
    * Appends chunks until read returns -1 at end of stream; the reader is left open for the
    * caller.
    */
   public static String readAll(Reader rd) throws IOException {
	    StringBuilder sb = new StringBuilder();
	    char[] buffer = new char[4096];
	    for (int count = rd.read(buffer); count >= 0; count = rd.read(buffer)) {
	      sb.append(buffer, 0, count);
	    }
	    return sb.toString();
	  }
	  /**
	   * Reads the whole file as one string through readAll.
	   */
	  public static String readFile(String filename) throws IOException{
		    FileReader fr = new FileReader(filename);
		    String s = readAll(fr);
		    fr.close();
		    return s;
		  } 
  /**
   * Returns the trimmed first line printed by a child process that cats the wlan0 address. If that
   * is empty or fails, it returns the eth0 address file uppercased and cut to 17 characters, which
   * is six colon-separated hex pairs. If both fail, it returns the empty string.
   */
  public String readMacAddress(){
	 String addressStr="";
	 try
	{  
		 String line = "";
		 Process process = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address ");
		 LineNumberReader lnr = new LineNumberReader(new InputStreamReader(process.getInputStream()));
		 // Ends at the first line read; if the first read is null, the address stays empty.
		 while(line!=null){
			 line =lnr.readLine();
			 if (line !=null){
				 addressStr =line.trim();
				 break;
			 }
		 
		 }
		 // Closes the process's streams.
		 process.destroy();
	}
	catch (Exception e)
	{e.printStackTrace();}
     // fall back to the wired interface when no wireless address was read
     if (addressStr ==null || "".equals(addressStr))
       {
       // substring throws when the file holds fewer than 17 characters; the exception is caught
       // and the empty result stands.
       try
          { addressStr = readFile("/sys/class/net/eth0/address").toUpperCase().substring(0, 17); }
       catch (Exception ex) {ex.printStackTrace(); }
       }
     return addressStr;
	  }
  
  /**
   * Silent when the static tone generator could not be created.
   */
  static void beep()
      {
      if (toneGenerator!=null)
         toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
      }
  /**
   * Changes only the UI: it enables the controls, relabels the button and shows both preview
   * views. Callers set cameraRunning themselves.
   */
  void startCamera()
      {
      setControlsEnabled(true);
      cameraButton.setText("Stop Camera");
      cameraButton.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
      overlayView.setVisibility(View.VISIBLE);
      cameraView.setVisibility(View.VISIBLE);
      }
   /**
    * Mirror of startCamera: disables the controls and hides the preview views, leaving
    * cameraRunning to the caller.
    */
   void stopCamera()
      {
      setControlsEnabled(false);
      cameraButton.setText("Start Camera");
      cameraButton.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
      overlayView.setVisibility(View.INVISIBLE);
      cameraView.setVisibility(View.INVISIBLE);
      }
   /**
    * Sets the overlay to the full screen width and the preview's aspect ratio. For example, a
    * 640x480 preview on a screen 1080 pixels wide gives 480*1080/640 = 810 pixels of height.
    * Multiplying before dividing keeps integer division from losing more than the fraction. This
    * method also binds cameraView and overlayView, so it must run before any start or stop call.
    */
   private void layoutPreview(int previewWidth, int previewHeight)
      {
      cameraView = findViewById(R.id.cameraView);
      overlayView = findViewById(R.id.overlayView);
      Log.w("onMEasure", "CTRLS height = "+controlsContainer.getHeight());
      overlayView.setCtrlsContainer(controlsContainer);
      ViewGroup.LayoutParams layoutParams = overlayView.getLayoutParams();
      DisplayMetrics metrics = getResources().getDisplayMetrics();
      layoutParams.height = previewHeight*metrics.widthPixels/previewWidth;
      layoutParams.width  = metrics.widthPixels;
      overlayView.setLayoutParams(layoutParams);
      }
   /**
    * Adds one radio button for each camera id, tagged with its index into getCameraIds. The first
    * button is checked and chosen as the camera to open. All buttons share one listener, which
    * keeps its own array fetched when the listener is created.
    */
   private void addCameraRadioButtons(RadioGroup radioGroup)
      {
      View.OnClickListener listener = new View.OnClickListener()
         {
         int[] cameraIds = device.getCameraIds();
         @Override public void onClick(View v)
            {
            // Always ends with the camera running, views shown and controls enabled, whatever
            // cameraRunning held before.
            if (cameraRunning) stopCamera();
            // The tag holds the list index set in the loop below, not the camera id.
            int position = ((Integer) v.getTag()).intValue();
            int id = cameraIds[position];
            device.setCameraIdToOpen(id);
            ((RadioButton) v).setChecked(true);
            // Runs stop and then start even when the branch above already stopped, so the views
            // are hidden and shown again after setCameraIdToOpen.
            stopCamera();
            startCamera();
            cameraRunning = true;
            }
         };
      int[] cameraIds = device.getCameraIds();
      for (int i=0; i < cameraIds.length; ++i)
         {
         RadioButton button = new RadioButton(getApplicationContext());
         button.setTag(i);
         button.setText(" Camera " + cameraIds[i]);
         button.setTextSize(20);
         // Only the enabled state is listed, and it maps to the gray text color.
         int[][] states = {
            { android.R.attr.state_enabled} // enabled
         };
         int[] colors = new int[] {getResources().getColor(R.color.gray_text)};
         ColorStateList myColorStateList = new ColorStateList(states, colors);
         button.setTextColor(myColorStateList);
         button.setOnClickListener(listener);
         button.setLayoutParams(
         new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
         radioGroup.addView(button, i);
         // The first camera is preselected, so a camera id is set before any click.
         if (i==0)
            {
            button.setChecked(true);
            device.setCameraIdToOpen(cameraIds[i]);
            }
         }
      }
   /**
    * Finds the device class by product code. '-' becomes '_' and a leading '_' is added so the
    * name is a valid Java identifier; for example, "abc-1" becomes com.lorrerix.devices._abc_1. The
    * class must extend IrisMobileDevice and have a public constructor taking a
    * Camera.PreviewCallback.
    */
   private void initDevice()
      {
      String productCode = Build.PRODUCT;
      productCode = productCode.replace('-', '_');
      Log.i("", "Product Code: "+productCode);
      // the device support class is looked up by product code
      try
         {
         Class<? extends IrisMobileDevice> deviceClass =
            Class.forName("com.lorrerix.devices._" + productCode).asSubclass(IrisMobileDevice.class);
         Constructor<? extends IrisMobileDevice> constructor =
            deviceClass.getConstructor(Camera.PreviewCallback.class);
         device = constructor.newInstance(this);
         }
      catch (Exception e) {Log.e("Init Device Failed",e.getMessage());e.printStackTrace();}
      // If the class lookup or the constructor fails, device stays null and nothing below runs;
      // onCreate then finishes the activity.
      if (device == null) return;
      previewWidth = device.getWidth();
      previewHeight = device.getHeight();
      rotation = device.getRotation();
      
      // Marker files in external storage override the device rotation. They are checked in this
      // order, so the last match wins: rotated90 and rotated270 together give 270.
      if (new File(Environment.getExternalStorageDirectory(), "rotated90").exists())
         rotation = 90;
      if (new File(Environment.getExternalStorageDirectory(), "rotated180").exists())
          rotation = 180;
      if (new File(Environment.getExternalStorageDirectory(), "rotated270").exists())
          rotation = 270;
      // Fills index 0 of the min, max and current arrays for exposure and for gain.
      device.getExposureSetting(exposureMin, exposureMax, exposureCurrent);
      device.getGainSetting(gainMin, gainMax, gainCurrent);
      }
   /**
    * Opens a timestamped .raw file under Pictures/<subfolder> and creates folders as needed. If
    * opening fails, the error is printed and rawOutput keeps its earlier value.
    */
   void startRecording(String subfolder)
      {
      File file=new File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString(), subfolder);
      file.mkdirs();
      // format2445 gives a compact date-time of the form YYYYMMDDTHHMMSS with no separators.
      String filename = file.toString()+"/"+ getTimeStamp()+".raw";
      try { rawOutput = new PrintStream(filename); }
      catch (FileNotFoundException e) { e.printStackTrace(); }
      }
   void startVibrator()
      {
      vibratorButton.setText("Stop Vibrator");
      vibratorButton.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
      // 60*60*100 = 360000 ms, which is six minutes of vibration unless stopVibrator cancels it
      // first.
      vibrator.vibrate(60L*60*100);
      }
   void stopVibrator()
      {
      vibratorButton.setText("Start Vibrator");
      vibratorButton.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
      vibrator.cancel();
      }

   private static String getTimeStamp()
      {
      Time time = new Time(); time.setToNow();
      return time.format2445();
      }
   /**
    * Does nothing when no file is open. Otherwise it flushes and closes the file, clears the field
    * so a new picture can start, and beeps.
    */
   void stopRecording()
      {
      if (rawOutput!=null)
         {
         rawOutput.flush();
         rawOutput.close();
         rawOutput = null;
         beep();
         }
      }
   
   /**
    * Maps 0..100 linearly onto min..max. For example, min 10, max 1010 and 50 percent give
    * 50*1000/100+10 = 510. The product percent*range must fit in an int.
    */
   int percentToExposure(int percent)
      { return percent*(exposureMax[0]-exposureMin[0])/100 + exposureMin[0]; }
   /**
    * Inverse of percentToExposure, returning 0 when both bounds are zero (no exposure control).
    * For example, current 510 in 10..1010 gives 100*500/1000 = 50.
    */
   int exposurePercent()
      {
      return (exposureMax[0]==0 && exposureMin[0]==0) ?
         0 : 100*(exposureCurrent[0]-exposureMin[0])/(exposureMax[0]-exposureMin[0]);
      }
   /**
    * Same linear map as percentToExposure, using the gain bounds.
    */
   int percentToGain(int percent)
      { return percent*(gainMax[0]-gainMin[0])/100 + gainMin[0]; }
   /**
    * Same inverse as exposurePercent, returning 0 when both gain bounds are zero.
    */
   int gainPercent()
      {
      return (gainMax[0]==0 && gainMin[0]==0) ?
         0 : 100*(gainCurrent[0]-gainMin[0])/(gainMax[0]-gainMin[0]);
      }
   /**
    * Writes the first width*height bytes, one byte per pixel, which are the same bytes drawPreview
    * shows as gray. If a picture was requested, the file is closed after this single frame and
    * both flags are cleared, so a picture is one raw frame.
    */
   private void writeFrame(byte[] data, int width, int height)
      {
      if (rawOutput != null)
         {
         rawOutput.write(data, 0, width*height);
         if (savePictureRequested)
            {
            stopRecording();
            savePictureRequested = false;
            saveVideo = false;
            }
         }
      }
   

   
   /**
    * Turns the first width*height bytes into opaque gray pixels and draws them on the overlay
    * surface. The fit transform depends on rotation, then the overlay's own matrix is applied,
    * then the optional grid is drawn.
    */
   public void drawPreview(final byte[] data, final int rotation)
      {
      final int width = previewWidth, height = previewHeight;
      // Allocated only once, so the preview size must not change after the first frame.
      if (pixels==null) pixels = new int[width*height];
      for (int i=0; i < pixels.length; ++i)
      {
         // For 180 and 270 the source index runs backwards, which turns the image by 180 degrees;
         // 270 therefore does not use the 90-degree transform below.
         int r = data[rotation>90? pixels.length-i-1: i]&255;
         // Copies the gray byte into red, green and blue with alpha 255; for example, 0x80 gives
         // 0xff808080.
         pixels[i] = (r) | (r<<8) | (r<<16) | 0xff000000;
      }
      final SurfaceHolder holder = overlayView.getHolder();
      Canvas c = null;
      try
         {
         // lockCanvas returns null when the surface is not ready, and then the frame is simply not
         // drawn.
         if ((c = holder.lockCanvas()) != null)
            {
            // Rotation 90 fits the frame's width to the canvas height and turns the image a
            // quarter turn, with flips. Every other value stretches the frame to fill the canvas
            // and mirrors it: x maps to scale*(width-x), so x=0 lands on the right edge.
            if (rotation==90)
               {
               c.scale(1f*c.getHeight()/width, -1f*c.getHeight()/width);
               c.rotate(90);
               c.translate(-width, -height);
               c.scale(1, -1);
               }
            else
              {
              c.scale(-1f*c.getWidth()/width,1f*c.getHeight()/height);
              c.translate(-width, 0);
              }
           if (bitmapPaint==null)
              {
              bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
              bitmapPaint.setColor(0xff40d0ff);
              bitmapPaint.setStyle(Paint.Style.STROKE);
              bitmapPaint.setStrokeWidth(1);
              }
            // Concatenated after the fit transform, so the overlay's matrix works in frame pixel
            // coordinates.
            c.concat(overlayView.matrix);
            // Clears to transparent first, so nothing from the previous frame remains where the
            // bitmap does not cover.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // Draws straight from the int array with a stride of width, without building a Bitmap
            // object.
            c.drawBitmap(pixels, 0, width, 0, 0, width, height, true, bitmapPaint);
            if (gridVisible)
            {
            gridCellWidth = previewWidth/8;
            gridCellHeight = previewHeight/8;
            // Grid lines are drawn every 30 frame pixels in frame coordinates, so they scale with
            // the image. For example, a width of 640 gives 21 vertical lines at 0 to 600.
            int countx = previewWidth/30;
            int county = previewHeight/30;
                for (int i = 0; i < countx; ++i)
                    {
                c.drawLine(30*i, 0, 30*i, previewHeight, gridPaint);
                    }
                for (int j = 0; j < county; ++j)
                    {c.drawLine(0, 30*j, previewWidth, 30*j, gridPaint);
                    }
 
            // Red center cross at half the width and half the height.
            c.drawLine(0, previewHeight/2, previewWidth, previewHeight/2, centerPaint);
            c.drawLine(previewWidth/2, 0, previewWidth/2, previewHeight, centerPaint);
            }
            
            }
         }
      finally
         { if (c!=null) holder.unlockCanvasAndPost(c); }
      }

   /**
    * Draws the frame, writes it if video or a picture is being saved, then returns the buffer with
    * addCallbackBuffer so the camera can fill it again. The rotation field is read on every frame.
    */
   @Override
   public void onPreviewFrame(byte[] data, Camera camera)
       {
       drawPreview(data, rotation);
       if (saveVideo) writeFrame(data, previewWidth, previewHeight);
       camera.addCallbackBuffer(data);
       }
   @Override
   public void onCreate(Bundle savedInstanceState)
      {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_camera_test_main);
      initDevice();
      // Without a device class for this phone there is no camera to test.
      if (device == null)
         {
         finish();
         return;
         }
      // layoutPreview hands controlsContainer to the overlay, so it must be found first.
      controlsContainer = findViewById(R.id.controlsContainer);
      layoutPreview(previewWidth, previewHeight);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      cameraButton = findViewById(R.id.cameraButton);
      cameraButton.setOnClickListener(
         new View.OnClickListener()
            {
            @Override public void onClick(View v)
               {
               // Toggles the flag together with the UI, keeping cameraRunning in step with what
               // startCamera and stopCamera show.
               if (cameraRunning)
                  {
                  cameraRunning = false;
                  stopCamera();
                  }
               else
                  {
                  cameraRunning = true;
                  startCamera();
                  }
               }
            });
      exposureSeekBar = findViewById(R.id.exposureSeekBar);
      exposureSeekBar.setMax(100);
      // The seek bar works in percent of the exposure range; the device value comes from
      // percentToExposure.
      exposureSeekBar.incrementProgressBy(10);
      exposureSeekBar.setProgress(exposurePercent());
      exposureListener = new SeekBar.OnSeekBarChangeListener()
         {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            // Every progress change sets the device value and rewrites the text. The watcher is
            // removed during a drag, and beforeTextChanged removes this listener while the user
            // types, so the two never feed each other.
            exposureCurrent[0] = percentToExposure(progress);
            device.testExposure(exposureCurrent[0]);
            exposureEdit.setText(""+exposureCurrent[0]);
            }
         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
            {
            exposureEdit.removeTextChangedListener(exposureWatcher);
            }
         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
            {
            exposureEdit.addTextChangedListener(exposureWatcher);
            }
         };
      exposureSeekBar.setOnSeekBarChangeListener(exposureListener);
      final TextView minExposureTextView = findViewById(R.id.minExposureTextView);
      // The labels show the raw device bounds, not percentages.
      minExposureTextView.setText(""+exposureMin[0]);
      final TextView maxExposureTextView = findViewById(R.id.maxExposureTextView);
      maxExposureTextView.setText(""+exposureMax[0]);
      exposureEdit = findViewById(R.id.exposureEditText);
      exposureEdit.setText(""+exposureCurrent[0]);
      exposureWatcher = new TextWatcher()
         {
         @Override
         public void afterTextChanged(Editable s)
            {
            // If the text differs from the clamped value, it is rewritten with the watcher removed
            // so the rewrite does not recurse; for example, 9999 typed with a max of 500 becomes
            // 500. Then the seek bar listener taken off in beforeTextChanged is put back.
            if (!exposureEdit.getText().toString().equals(""+exposureCurrent[0]))
               {
               exposureEdit.removeTextChangedListener(exposureWatcher);
               exposureEdit.setText(""+exposureCurrent[0]);
               exposureEdit.addTextChangedListener(exposureWatcher);
               }
            exposureSeekBar.setOnSeekBarChangeListener(exposureListener);
            }
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
            { exposureSeekBar.setOnSeekBarChangeListener(null); }
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            // Empty text counts as the minimum; any unparsable text, such as a lone minus sign,
            // falls to the catch below.
            String text = s.length()==0? ""+exposureMin[0] : s.toString();
            // Digits past an int's range count as the maximum.
            int value;
            try { value = Integer.parseInt(text); }
            catch (NumberFormatException e) { value = exposureMax[0]; }
            if (value<exposureMin[0]) value = exposureMin[0];
            else if (value>exposureMax[0]) value = exposureMax[0];
            exposureCurrent[0] = value;
            device.testExposure(exposureCurrent[0]);
            // Set while this watcher has the seek bar listener detached, so the seek bar does not
            // rewrite the text in the middle of an edit.
            exposureSeekBar.setProgress(exposurePercent());
            }
         };
      exposureEdit.addTextChangedListener(exposureWatcher);
      // With no exposure range both controls stay disabled, matching setControlsEnabled.
      if (exposureMax[0] == 0)
         {
         exposureEdit.setEnabled(false);
         exposureSeekBar.setEnabled(false);
         }
      final TextView gainTextView = findViewById(R.id.gainTextView);
      gainSeekBar = findViewById(R.id.gainSeekBar);
      gainSeekBar.setMax(100);
      gainSeekBar.incrementProgressBy(10);
      gainSeekBar.setProgress(gainPercent());
      gainListener = new SeekBar.OnSeekBarChangeListener()
         {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            // Same flow as the exposure listener, using the gain bounds and testGain.
            gainCurrent[0] = percentToGain(progress);
            device.testGain(gainCurrent[0]);
            gainEdit.setText(""+gainCurrent[0]);
            }
         @Override
         public void onStartTrackingTouch(SeekBar seekBar)
            { gainEdit.removeTextChangedListener(gainWatcher); }
         @Override
         public void onStopTrackingTouch(SeekBar seekBar)
            { gainEdit.addTextChangedListener(gainWatcher); }
         };
      gainSeekBar.setOnSeekBarChangeListener(gainListener);
      final LinearLayout seekBarContainer = findViewById(R.id.gainSeekBarContainer);
      final TextView minGainTextView = findViewById(R.id.minGainTextView);
      minGainTextView.setText(""+gainMin[0]);
      final TextView maxGainTextView = findViewById(R.id.maxGainTextView);
      maxGainTextView.setText(""+gainMax[0]);
      // Checking sends 0 to testGain and locks the manual controls. Unchecking sends the minimum
      // gain rather than gainCurrent and unlocks them. These enabled states are separate from
      // setControlsEnabled.
      gainAutoListener = new CompoundButton.OnCheckedChangeListener()
         {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
            if (isChecked)
               {
               device.testGain(0);
               gainSeekBar.setEnabled(false);
               gainEdit.setEnabled(false);
               }
            else
               {
               device.testGain(gainMin[0]);
               gainSeekBar.setEnabled(true);
               gainEdit.setEnabled(true);
               }
            }
         };
      ((CompoundButton) findViewById(R.id.gainAutoCheckBox)).setOnCheckedChangeListener(gainAutoListener);
      // Found after the listeners that use it are built; they only read the field when they are
      // called.
      gainEdit = findViewById(R.id.gainEditText);
      gainEdit.setText(""+gainCurrent[0]);
      gainWatcher = new TextWatcher()
         {
         @Override
         public void afterTextChanged(Editable s)
            {
            if (!gainEdit.getText().toString().equals(""+gainCurrent[0]))
               {
               gainEdit.removeTextChangedListener(gainWatcher);
               gainEdit.setText(""+gainCurrent[0]);
               gainEdit.addTextChangedListener(gainWatcher);
               }
            gainSeekBar.setOnSeekBarChangeListener(gainListener);
            }
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
            { gainSeekBar.setOnSeekBarChangeListener(null); }
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            // Same clamping as for exposure: empty text becomes the minimum and unparsable text
            // becomes the maximum.
            String text = s.length()==0? ""+gainMin[0] : s.toString();
            int value;
            try { value = Integer.parseInt(text); }
            catch (NumberFormatException e) { value = gainMax[0]; }
            if (value<gainMin[0]) value = gainMin[0];
            else if (value>gainMax[0]) value = gainMax[0];
            gainCurrent[0] = value;
            device.testGain(gainCurrent[0]);
            gainSeekBar.setProgress(gainPercent());
            }
         };
      gainEdit.addTextChangedListener(gainWatcher);
      // With no gain range, the gain label and both seek bar views are hidden.
      if (gainMax[0] == 0)
         {
         gainTextView.setVisibility(View.GONE);
         seekBarContainer.setVisibility(View.GONE);
         gainSeekBar.setVisibility(View.GONE);
         }
      picturesButton = findViewById(R.id.picturesButton);
      picturesButton.setOnClickListener(new View.OnClickListener()
         {
         @Override
         public void onClick(View v)
            {
            // A recording, or a picture still waiting for its frame, keeps its open file.
            if (rawOutput != null) return;
            // A picture is a one-frame recording: both flags are set, so the next frame is written
            // and then closes the file.
            savePictureRequested = true;
            saveVideo = true;
            startRecording("Pictures");
            }
         });
      videoButton = findViewById(R.id.videoButton);
      videoButton.setOnClickListener(new View.OnClickListener()
         {
         @Override
         public void onClick(View v)
            {
            // writeFrame checks rawOutput, so frames that arrive before the file opens, or after
            // it closes, are not written.
            if (saveVideo)
               {
               stopRecording();
               videoButton.setText("Save Video");
               videoButton.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
               saveVideo = false;
               }
            else
               {
               videoButton.setText("Stop Saving");
               videoButton.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
               saveVideo = true;
               startRecording("Videos");
               }
            }
         });
      gridButton = findViewById(R.id.gridButton);
      gridButton.setOnClickListener(new View.OnClickListener()
        {
        @Override
        public void onClick(View v)
            {
            // Turning the grid off also logs the result of readMacAddress, which runs a child
            // process on this thread.
            if (gridVisible)
                {
               gridButton.setText("Grid Lines On");
               gridButton.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_light));
                gridVisible = false;
                Log.i("mac", "mac:"+readMacAddress());
                }
            else
                {
                gridButton.setText("Grid Lines Off");
                gridButton.setBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
                gridVisible = true;
                }
            }
        });
      // vibrator is looked up before its button listener can run.
      vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
      vibratorButton = findViewById(R.id.vibratorButton);
      vibratorButton.setOnClickListener(new View.OnClickListener()
         {
         @Override
         public void onClick(View v)
            {
            if (vibrating)
               {
               vibrating = false;
               stopVibrator();
               }
            else
               {
               vibrating = true;
               startVibrator();
               }
            }
         });
      // The device receives the camera view's surface lifecycle callbacks.
      cameraView.setCallback(device);
      if (device.isPortrait())
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      else
         setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      RadioGroup radioGroup = findViewById(R.id.cameraRadioGroup);
      // The camera picker appears only when there is more than one camera; otherwise the device's
      // camera id to open is left unchanged.
      if (device.getCameraIds().length>1) addCameraRadioButtons(radioGroup);
      else radioGroup.setVisibility(View.GONE);
      // Grid paints are set up last; drawPreview uses them only after a grid button click.
      centerPaint.setColor(Color.RED);
	   gridPaint.setColor(gridColor);
	   gridPaint.setStyle(Paint.Style.STROKE);
	   gridPaint.setStrokeWidth(1f);
	   // Applied after setColor, because gridColor has no alpha byte; this makes the lines half
	   // transparent.
	   gridPaint.setAlpha(128);
      }

   /**
    * Stops vibration and the camera UI when the screen is left. onResume restarts neither, so the
    * user presses the buttons again.
    */
   @Override
   public void onPause()
      {
      super.onPause();
      if (vibrating)
         {
         vibrating = false;
         stopVibrator();
         }
      if (cameraRunning)
         {
         cameraRunning = false;
         stopCamera();
         }
      }
   @Override
   public void onResume()
      {
      super.onResume();
      }
   }
