/*
 * Base for a legacy-camera preview source whose subclasses supply the camera id, preview size,
 * rotation and extra parameters. The surface lifecycle drives it: surfaceCreated opens the camera
 * chosen by setCameraIdToOpen (default getCameraId()) and attaches the display, surfaceChanged
 * starts the preview, and surfaceDestroyed stops and releases it. Frames reach onPreviewFrame, are
 * counted for a frame-rate log, then go to the callback given at construction.
 */
package com.lorrerix.iris_demo;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

public abstract class IrisMobileDevice implements Camera.PreviewCallback, SurfaceHolder.Callback 
{	
	abstract public int getWidth();
	abstract public int getHeight();
	abstract public int getNominalResolution();

	abstract public int[] getCameraIds();
	abstract public int getCameraId();
	public boolean isPreviewMirrorImage(){ return false; }
	public boolean isPortrait(){ return true; }
	
	// initialized before the constructor body runs
	private int cameraIdToOpen = getCameraId();	
	
	abstract public int getRotation();
	abstract public void autoExposure(int bright_90per, int bright_avg);	
	abstract public int getCameraResolution();

	abstract public int getWhiteBalance();
	
	 abstract protected void initParam(Camera.Parameters params);
	
	protected boolean isCameraFrontFacing(){ return true; }	// for distinguishing front/rear camera
	/**
	 * The default does nothing and leaves the caller's arrays unchanged; subclasses may fill them.
	 */
	public void getExposureSetting( int [] min, int [] max, int [] curr )
	{
		//No Action
	}
	
	public void getGainSetting( int [] min, int [] max, int [] curr )
	{
		//No Action
	}
	
	public void testExposure( int exposure )
	{
	    //No Action
	}
	
	public void testGain( int gain )
	{
	      //No Action
	}
 	
	
	public void lockExposure(int percentage){};
		
	protected Camera 	camera;					// should accessible by sub-class for autoFocus	
	
// ----------------  Buffer for preview callback			
	public byte [] newFrameBuffer(){ return new byte[getWidth()*getHeight()*3/2]; }	
	
// -----------------------------------  
	Camera.PreviewCallback cbPreview;	
	public IrisMobileDevice(Camera.PreviewCallback cb)
	{
		// May be null, in which case onPreviewFrame only counts frames.
		cbPreview = cb;
	}

// ----------------------------------- Pre-processing	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
	    printFPS();
	    if( cbPreview != null ) cbPreview.onPreviewFrame(data, camera);
	}
	
// -----------------------------------	
	protected boolean openCamera()
	{
		// If a camera is already open, this reports success without reopening it, so the held
		// camera is kept.
		if( camera != null )
			return true;				
		
		int cameraID = getCameraId();
		if( cameraID < 0 ) return false;
		
		camera = Camera.open(cameraID);
		Camera.Parameters params = camera.getParameters();
		
		params.setPreviewSize(getWidth(), getHeight());		
		
		// Runs after the preview size is set, so a subclass can change it before setParameters
		// applies everything at once.
		initParam(params);
		
		camera.setParameters(params);
		
		// Queues two buffers of width*height*3/2 bytes each, which is 12 bits per pixel as in
		// NV21; 640x480 gives 460800 bytes per buffer.
		for( int ii = 0 ; ii<2 ; ii++ )
			camera.addCallbackBuffer(newFrameBuffer());		

		camera.setPreviewCallbackWithBuffer(this);
		camera.setDisplayOrientation(getRotation());
		
		return true;
	}	
	
	/**
	 * Same steps as openCamera(), but with the id passed in.
	 */
	protected boolean openCamera(int cameraId) {
		if (camera != null) {
			return true;
		}
		
		if(cameraId < 0) {
			return false;
		}
		
		camera = Camera.open(cameraId);
		Camera.Parameters params = camera.getParameters();
		
		params.setPreviewSize(getWidth(), getHeight());
		
		initParam(params);
		
		camera.setParameters(params);
		
		for(int i=0; i<2; i++) {
		    camera.addCallbackBuffer(newFrameBuffer());
		}
		
		camera.setPreviewCallbackWithBuffer(this);
		camera.setDisplayOrientation(getRotation());
		
		return true;
	}
	
	protected void closeCamera(){
		if( camera == null )
			return;
		
		// Preview stops before release, and nulling the field lets a later open start over.
		camera.stopPreview();
		camera.lock();
		camera.release();
		camera = null;
	}		
	
// ----------------------------------- FPS	
	static final long refreshIntervalFPS = 2000;
	long timeFPS;
	long countFPS;
	
	void printFPS()
	{
		long timeNow = System.currentTimeMillis();
		countFPS++;
		
		// timeFPS starts at 0, so the first frame logs at once; after that, 60 frames over 2000 ms
		// log 1000*60/2000 = 30.0.
		if( timeNow - timeFPS >= refreshIntervalFPS )
		{
			android.util.Log.i(toString(), String.format("Camera Preview Frame rate : %2.1f [FPS]", 1000.0*countFPS/(timeNow-timeFPS)) );
			countFPS = 0;
			timeFPS = timeNow;
		}
	}
	
// ----------------------------------- SurfaceHolder.Callback
	
	public void setCameraIdToOpen(int camId){
	    // Only surfaceCreated reads this, so it affects the next surface creation, and only if no
	    // camera is already open.
	    cameraIdToOpen = camId;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Preview starts only if surfaceCreated opened a camera.
		if( camera != null ) camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A camera id that the phone lacks opens nothing, and the surface stays without a camera.
		if( !openCamera(cameraIdToOpen) ) return;
		
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// On failure the error is only printed, and the camera stays open.
			e.printStackTrace();		
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		closeCamera();
	}
	
}
