/*
 * Shows one already-loaded app open ad full screen and keeps this activity open until the ad's own
 * callbacks close it. onCreate reads the ad unit name and placement from the launching intent,
 * takes the cached ad from the manager held by AdmobManager, attaches callbacks and calls show.
 * Any missing piece clears the shared isShowingAd flag and finishes at once. The dismiss and
 * show-failure callbacks clear the flag, drop the ad from the manager, report to Unity, set
 * allowFinish and finish; until then back keys, finish and moveTaskToBack are refused.
 */
package com.b100.ads.admob;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.appopen.AppOpenAd;

import org.json.JSONObject;

public class AppOpenAdActivity extends Activity {
    /**
     * Assigned in onCreate only after the name check, so the callbacks and onDestroy null-check it
     * in case onCreate exited early.
     */
    private AppOpenAdManager appOpenAdManager;
    private AppOpenAd appOpenAd;
    private String adUnitName;
    private String placement;
    /**
     * Gate read by the overridden finish; only the early exits in onCreate and the dismiss or
     * show-failure callbacks set it.
     */
    private boolean allowFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fullscreen mode
        hideSystemUI();

        // Both extras are put by AppOpenAdManager.show; an empty or missing placement becomes
        // "Unknown", the same default the manager uses.
        adUnitName = getIntent().getStringExtra("adUnitName");
        placement = getIntent().getStringExtra("placement");
        if (placement == null || placement.isEmpty()) {
            placement = "Unknown";
        }
        LogUtil.d("AppOpenAdActivity onCreate: adUnitName=" + adUnitName + ", placement=" + placement);
        if (adUnitName == null) {
            LogUtil.e("AppOpenAdActivity started but adUnitName was null. Finishing.");
            // Each early exit must clear isShowingAd, because the manager claimed it before
            // starting this activity and would otherwise skip every later show request;
            // allowFinish is set first or the overridden finish would refuse to close.
            AppOpenAdManager.isShowingAd.set(false);
            allowFinish = true;
            finish();
            return;
        }

        appOpenAdManager = AdmobManager.getInstance().getAppOpenAdManager();
        if (appOpenAdManager == null) {
            LogUtil.e("AppOpenAdManager is null. Finishing.");
            AppOpenAdManager.isShowingAd.set(false);
            allowFinish = true;
            finish();
            return;
        }

        // getAd returns null for an absent or expired entry, so an ad that expired between the
        // show request and now also ends here.
        appOpenAd = appOpenAdManager.getAd(adUnitName);
        if (appOpenAd == null) {
            LogUtil.e("App Open ad not found for adUnitName: " + adUnitName);
            AppOpenAdManager.isShowingAd.set(false);
            allowFinish = true;
            finish();
            return;
        }

        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                LogUtil.d("App Open ad dismissed: adUnitName=" + adUnitName);
                // Released before anything else so a new show request can succeed even if the
                // Unity message below throws.
                AppOpenAdManager.isShowingAd.set(false);

                // Destroy after ad dismissed
                if (adUnitName != null && appOpenAdManager != null) {
                    // Removes both the pool entry and the stored placement, so the next show for
                    // this name finds nothing until loadAd stores a new ad.
                    appOpenAdManager.destroyAd(adUnitName);
                }

                try {
                    JSONObject msg = new JSONObject();
                    msg.put("AdProvider", "Admob");
                    msg.put("AdType", "AppOpen");
                    msg.put("AdUnitName", adUnitName);
                    msg.put("Placement", placement);
                    // Errors while building or sending the message are swallowed so the finish
                    // below always runs.
                    UnityCallbackBridge.send("OnAdDismissed", msg);
                } catch (Exception ignored) {}

                allowFinish = true;
                finish();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                LogUtil.e("App Open ad failed to show: " + adError);
                AppOpenAdManager.isShowingAd.set(false);

                // Destroy after failing to show
                if (adUnitName != null && appOpenAdManager != null) {
                    appOpenAdManager.destroyAd(adUnitName);
                }

                try {
                    JSONObject msg = new JSONObject();
                    msg.put("AdProvider", "Admob");
                    msg.put("AdType", "AppOpen");
                    msg.put("AdUnitName", adUnitName);
                    msg.put("Placement", placement);
                    // Same message as on dismissal plus the SDK error text, sent under a different
                    // event name.
                    msg.put("AdError", adError.toString());
                    UnityCallbackBridge.send("OnAdDisplayFailed", msg);
                } catch (Exception ignored) {}

                allowFinish = true;
                finish();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                LogUtil.d("App Open ad showed: adUnitName=" + adUnitName);
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("AdProvider", "Admob");
                    msg.put("AdType", "AppOpen");
                    msg.put("AdUnitName", adUnitName);
                    msg.put("Placement", placement);
                    // Showing does not finish the activity; it stays open until dismissal or
                    // failure.
                    UnityCallbackBridge.send("OnAdDisplay", msg);
                } catch (Exception ignored) {}
            }
        });

        // Show the ad
        appOpenAd.show(this);
    }

    /**
     * Runs in onCreate and again on each focus gain, since the system can bring the bars back. API
     * 30 and up hides bars through WindowInsetsController and lets a swipe show them briefly;
     * older versions use the legacy visibility flags with immersive sticky mode.
     */
    private void hideSystemUI() {
        Window window = getWindow();
        View decorView = window.getDecorView();

        // Keep the screen on and enable fullscreen mode
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // For Android 11+ (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false);
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                LogUtil.d("AppOpenAdActivity: System UI hidden using WindowInsetsController (Android 11+)");
            }
        } else {
            // For Android 10 and below
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

            decorView.setSystemUiVisibility(uiOptions);
            LogUtil.d("AppOpenAdActivity: System UI hidden using flags (Android 10-)");
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Re-applies hiding whenever focus returns, for example after a swiped-in bar or a
            // dialog.
            hideSystemUI();
        }
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        // Log touch events near screen edges (potential back gesture area)
        if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
            // Logging only: on a 1080 px wide screen, a down event at x < 50 or x > 1030 is
            // logged; every event still goes to super unchanged.
            float x = event.getX();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int edgeWidth = 50; // px from edge

            // If touch is near left or right edge (where back gesture usually starts)
            if (x < edgeWidth || x > (screenWidth - edgeWidth)) {
                LogUtil.d("AppOpenAdActivity: Edge touch detected at x=" + x + " - May be back gesture");
            }
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        // Block BACK key
        if (event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK) {
            // BACK is consumed for both down and up here, so through this path it never reaches
            // onKeyDown or onBackPressed; those overrides refuse back too if reached another way.
            LogUtil.d("AppOpenAdActivity: dispatchKeyEvent - BACK button blocked! Action=" + event.getAction());
            return true; // Consume the event - do not pass to system
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Block back button - Do NOT call finish()
        LogUtil.d("AppOpenAdActivity: onBackPressed called - BLOCKED!");
        // Do nothing - prevent closing the ad
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            LogUtil.d("AppOpenAdActivity: onKeyDown - BACK button blocked!");
            return true; // Consume the event
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean moveTaskToBack(boolean nonRoot) {
        // Block moving activity to background
        LogUtil.d("AppOpenAdActivity: moveTaskToBack called - BLOCKED!");
        // Returns false without calling super, so the task is not moved to the background.
        return false;
    }

    @Override
    public void finish() {
        // Calls from anywhere, including the system or the SDK, return without closing until
        // allowFinish is true.
        LogUtil.d("AppOpenAdActivity finish() called, allowFinish=" + allowFinish);
        // Only allow finish if ad was dismissed
        if (!allowFinish) {
            LogUtil.d("AppOpenAdActivity: finish() blocked - wait for ad to dismiss!");
            return;
        }
        super.finish();
        // Zero animations remove the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Detaches the callback so the ad no longer refers to this destroyed activity; destroyAd
        // is repeated for destruction that happens without a dismiss or failure callback, and
        // removing an absent key does nothing.
        super.onDestroy();
        if (appOpenAd != null) {
            appOpenAd.setFullScreenContentCallback(null);
            appOpenAd = null;
        }
        // Clean up again, just in case
        if (adUnitName != null && appOpenAdManager != null) {
            appOpenAdManager.destroyAd(adUnitName);
        }
    }
}
