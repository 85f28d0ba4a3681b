// Stand-in for the ad library's exit screen: it shows nothing.
package com.dexati.adclient;

import android.app.Activity;

public class EndWall extends Activity {
}
