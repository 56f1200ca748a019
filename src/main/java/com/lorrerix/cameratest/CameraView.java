/*
 * A surface view for the camera preview that lets another object, here the activity's device,
 * receive its surface lifecycle callbacks. Before Honeycomb it also sets the push-buffer surface
 * type that those versions need for a camera preview.
 */
package com.lorrerix.cameratest;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;

public class CameraView extends SurfaceView
   {
   public CameraView(Context context)
      {
      super(context);
      configureSurface();
      }
   public CameraView(Context context, AttributeSet attrs)
      {
      super(context, attrs);
      configureSurface();
      }
   void configureSurface()
      { if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB) getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); }
   public void setCallback(Callback callback) { getHolder().addCallback(callback); }
   }
