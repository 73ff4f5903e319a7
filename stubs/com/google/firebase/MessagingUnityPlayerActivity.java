// Stand-in for Firebase's Unity messaging activity (com.google.firebase.MessagingUnityPlayerActivity),
// which Firebase's Unity SDK provides: a plain subclass of Unity's player activity.
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Empty here; Firebase's activity forwards new intents to its messaging service.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}
