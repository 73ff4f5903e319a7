// Stand-in for Unity's player (com.unity3d.player.UnityPlayer), which the Unity engine provides:
// only the member this project reads, the activity that hosts the game.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
