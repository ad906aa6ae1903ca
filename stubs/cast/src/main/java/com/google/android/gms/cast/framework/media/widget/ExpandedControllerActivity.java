/*
 * Stand-in for the Cast framework's ExpandedControllerActivity (served only as an AAR): a plain
 * Activity that the expanded cast controls extend.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.app.Activity;

public class ExpandedControllerActivity extends Activity {
}
