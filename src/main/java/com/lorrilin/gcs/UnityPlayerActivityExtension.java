/*
 * Unity player activity that loads the native library GCS once, when the class is loaded, and
 * after each superclass callback passes creation, destruction and new intents on to Utils.
 */
package com.lorrilin.gcs;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.MessagingUnityPlayerActivity;

public class UnityPlayerActivityExtension extends MessagingUnityPlayerActivity {

    static {
        System.loadLibrary("GCS");
    }

    boolean init = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.OnCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.OnDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Utils.OnNewIntent(intent);
    }

}
