// Stand-in for the Unity engine's UnityPlayer, which is not rebuilt here: only the activity the plug-in reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
