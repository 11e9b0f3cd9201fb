// Stand-in for Unity's player, which only the Unity engine provides: it holds the game's activity
// and writes each message meant for a Unity object to the log under tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        Log.i("Unity", objectName + "." + methodName + ": " + message);
    }
}
