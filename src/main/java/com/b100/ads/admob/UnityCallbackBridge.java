/*
 * Forwards an ad event to Unity by calling the named method on the fixed GameObject with the JSON
 * as text; data must be non-null, since toString is called on it.
 */
package com.b100.ads.admob;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Sends ad events to Unity. The event name is the method called on the Unity GameObject
 * {@link #GAME_OBJECT}; the JSON travels as its string argument.
 */
public final class UnityCallbackBridge {
	public static final String GAME_OBJECT = "AdmobManager";
	
	private UnityCallbackBridge() {}
	
	public static void send(String event, JSONObject data) {
		UnityPlayer.UnitySendMessage(GAME_OBJECT, event, data.toString());
	}
}
