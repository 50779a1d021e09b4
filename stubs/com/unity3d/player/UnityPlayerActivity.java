// Stand-in for the Unity engine's UnityPlayerActivity (see README): the game's launcher activity,
// an empty game view that sets UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
        FrameLayout game = new FrameLayout(this);
        game.setBackgroundColor(Color.DKGRAY);
        setContentView(game);
    }
}
