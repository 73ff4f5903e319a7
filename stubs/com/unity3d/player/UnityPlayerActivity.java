// Stand-in for Unity's player activity (com.unity3d.player.UnityPlayerActivity), which the Unity
// engine provides: a plain activity that, as Unity's does, makes itself UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No player view is created or shown, unlike Unity's activity.
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
