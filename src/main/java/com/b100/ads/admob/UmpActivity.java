/*
 * Shows an empty full-screen activity, asks the UMP SDK to refresh consent information, and loads
 * and shows the consent form only when the SDK reports that one is required. The flow can end
 * three ways: the form finishes, the form fails, or the update request fails. Each of these
 * reports completion to AdmobManager and then closes the activity.
 */
package com.b100.ads.admob;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Activity that runs the UMP consent flow and notifies AdmobManager when it finishes.
 */
public class UmpActivity extends Activity {

    private ConsentInformation consentInformation;

    private static final boolean UMP_DEBUG_ENABLED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empty fullscreen container
        FrameLayout root = new FrameLayout(this);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Start consent flow
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        // Built with no extra settings, so the request uses the SDK defaults.
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        consentInformation.requestConsentInfoUpdate(this, params,
                () -> {
                    LogUtil.i("Starting consent form");
                    // The callback also runs when no form is needed, so the flow still ends in
                    // onConsentFlowFinished.
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> {
                        if (formError != null) {
                            LogUtil.w("Failed to load and show consent form: " + formError.getMessage());
                        }
                        onConsentFlowFinished();
                    });
                },
                requestConsentError -> {
                    LogUtil.w("Failed to request consent info update: " + requestConsentError.getMessage());
                    onConsentFlowFinished();
                });
    }

    private void onConsentFlowFinished() {
        // Called on success and on both error paths, so the manager hears once per flow before
        // this activity finishes.
        AdmobManager.getInstance().onUmpFlowComplete();
        finish();
        // Disable the exit animation
        overridePendingTransition(0, 0);
    }
}
