/*
 * Stand-in for the game engine's player class, which only the engine ships. It holds just the
 * members that the plug-in calls; the build leaves it out of the plug-in's jar.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	/** The activity that the game runs in; the engine sets it. */
	public static Activity currentActivity;

	/** Hands a message to a method of a game object; here it prints one line. */
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		System.out.println(gameObject + "." + methodName + ": " + message);
	}
}
