// Stands in for Unity's UnityPlayerActivity, which no registry serves: a plain Activity.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
