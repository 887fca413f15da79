// Stand-in for Unity's player class, which the game (the host) brings: only the one field that
// ImageSelector reads by reflection. On the test class path only, never in the library's jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
