// Stand-in for Unity's UnityPlayer, the engine that loads this plug-in and can't be had here:
// the host sets currentActivity, and each message meant for the game is logged under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
    public static Activity currentActivity;

    /**
     * Logs at once; Unity instead queues the call for a game object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message)
    {
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
