/*
 * Empty Activity subclass that adds nothing to Activity.
 */
package com.selsadex.metropolis;

import android.app.Activity;

public class Font extends Activity
{
	
}
