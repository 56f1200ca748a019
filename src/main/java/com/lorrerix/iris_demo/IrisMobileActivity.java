package com.lorrerix.iris_demo;

import android.app.Activity;

/* Template Activity for IrisMobile SDK */
public abstract class IrisMobileActivity extends Activity {}
