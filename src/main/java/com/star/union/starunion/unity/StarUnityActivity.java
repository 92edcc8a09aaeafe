package com.star.union.starunion.unity;

import android.app.Activity;

/**
 * The game's activity, which a tapped notification opens. The Unity player it hosts in a game is not part of this
 * plug-in: here it is a plain Activity.
 */
public class StarUnityActivity extends Activity {
}
