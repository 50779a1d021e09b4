/*
 * Keeps a list of AdWrapper objects and binds each one to a numeric holder key, positioning it
 * with a RectData. set reuses the wrapper already bound to a holder, or rents a free one. A free
 * wrapper with the same template is preferred, then one with template -1, then a new wrapper, and
 * the template view is inflated on first use. loadCheck is called repeatedly: it initializes
 * loaded ads, toggles activity, drops expired free or failing wrappers and refills the list to
 * minPreload. The public methods other than the constructor synchronize on the pool.
 */
package com.alroto.adMyb;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;

import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class AdPool {

    private static final String TAG = "AdPool";

    private final Activity activity;
    private final int adUnitSeed;
    /**
     * Lower bound on the wrapper count: the constructor creates this many and loadCheck tops the
     * list back up to it, so zero or less means no preloading.
     */
    private final int minPreload;
    private final LayoutInflater inflater;
    /**
     * Holds both bound and free wrappers; a wrapper counts as free when hasHolder is false.
     */
    private final List<AdWrapper> wrappers = new ArrayList<>();

    public AdPool(Activity ctx, int adUnitSeed, int minPreload) {
        this.activity = ctx;
        this.adUnitSeed = adUnitSeed;
        this.minPreload = minPreload;
        this.inflater = LayoutInflater.from(ctx);
        for (int i = 0; i < minPreload; i++) {
            preloadWrapper();
        }
    }

    private void preloadWrapper() {
        AdWrapper wrapper = new AdWrapper(activity, adUnitSeed);
        wrappers.add(wrapper);
    }

    /**
     * A repeat call for a holder only moves its bound wrapper to the new rect and ignores
     * templateId, so a holder cannot switch template through set.
     */
    public synchronized AdWrapper set(long holder, RectData rect, int templateId) {
        Log.d(TAG, "set: holderKey=" + holder + ", rect=" + rect + ", templateId=" + templateId);
        AdWrapper wrapper = findByHolder(holder);
        if (wrapper != null) {
            wrapper.update(rect);
            return wrapper;
        }
        return rent(holder, rect, templateId);
    }

    /**
     * rent itself does not check for an existing binding of the holder; set does that lookup
     * before falling through here.
     */
    public synchronized AdWrapper rent(long holder, RectData rect, int templateId) {
        AdWrapper wrapper = findFree(templateId);
        if (wrapper == null) {
            Log.d(TAG, "rent: no free wrapper found, creating new one");
            wrapper = new AdWrapper(activity, adUnitSeed);
            wrappers.add(wrapper);
        }
        wrapper.setHolder(holder);
        // The template is inflated once per wrapper and kept across rentals; if inflation fails
        // the wrapper is still bound and positioned, and a later rent of it tries the template
        // again.
        if (!wrapper.isTemplateInitialized()) {
            try {
                NativeAdView layout = AdTemplateRegistry.getLayoutView(activity, templateId);
                if (layout != null) {
                    wrapper.initTemplate(templateId, layout);
                } else {
                    Log.e(TAG, "rent: getLayoutView returned null for templateId=" + templateId);
                }
            } catch (JSONException e) {
                Log.e(TAG, "rent: JSONException while getting layout view: " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, "rent: Unexpected exception while init template: " + e.getMessage(), e);
            }
        }
        wrapper.update(rect);
        return wrapper;
    }


    public synchronized void release(long holder) {
        AdWrapper wrapper = findByHolder(holder);
        if (wrapper != null) {
            wrapper.release();
        }
    }


    /**
     * Takes one timestamp up front so every expiry test in a pass compares against the same now.
     */
    public synchronized void loadCheck() {
        long now = System.currentTimeMillis();
        Iterator<AdWrapper> it = wrappers.iterator();
        while (it.hasNext()) {
            AdWrapper w = it.next();
            try {
                if (w.isLoaded() && !w.isAdInitialized()) {
                    w.initAd();
                }
                // Active only while loaded and bound, so a wrapper that loses its holder is
                // deactivated on the next pass.
                w.setActive(w.isLoaded() && w.hasHolder());
                // Expiry removes only free wrappers; a bound wrapper leaves the list only if
                // something in this pass throws for it.
                if (!w.hasHolder() && w.isExpired(now)) {
                    w.destroy();
                    it.remove();
                }
            } catch (Exception e) {

                // Any failure drops the wrapper, and its destroy call is guarded separately so a
                // second failure still lets it be removed.
                Log.e(TAG, "loadCheck error for wrapper, removing it: " + e.getMessage(), e);
                try {
                    w.destroy();
                } catch (Exception ex) {
                    Log.e(TAG, "Error destroying faulty wrapper: " + ex.getMessage());
                }
                it.remove();
            }
        }

        // Đảm bảo luôn đủ minPreload
        while (wrappers.size() < minPreload) {
            // The break stops refilling at the first failure instead of looping on it; the next
            // loadCheck tries again.
            try {
                preloadWrapper();
            } catch (Exception e) {
                Log.e(TAG, "Error preloading wrapper: " + e.getMessage(), e);
                break;
            }
        }
    }

    /**
     * Uses findFree's template rule but also requires a loaded ad: for templateId 3, a free loaded
     * wrapper with template 3 or -1 counts, one with template 2 does not.
     */
    public synchronized boolean isReady(int templateId) {
        for (AdWrapper w : wrappers) {
            if (!w.hasHolder() && w.isLoaded()) {
                if (w.getTemplateId() != -1 && w.getTemplateId() != templateId) continue;
                return true;
            }
        }
        return false;
    }


    private AdWrapper findByHolder(long holder) {
        for (AdWrapper w : wrappers) {
            if (w.getHolder() == holder) return w;
        }
        return null;
    }

    /**
     * With free wrappers of templates -1, 2 and 3, a request for 3 returns the third and a request
     * for 5 returns the first. Among several -1 wrappers the last one seen is the fallback, and
     * null makes rent create a new wrapper.
     */
    private AdWrapper findFree(int templateId) {
        AdWrapper fallback = null;
        for (AdWrapper w : wrappers) {
            if (w.hasHolder()) continue;

            if (w.getTemplateId() == templateId) return w;
            if (w.getTemplateId() == -1) fallback = w;
        }
        return fallback;
    }

    /**
     * Only the first wrapper bound to the holder is checked; an unknown holder gives false.
     */
    public synchronized boolean isShowing(long holder) {
        for (AdWrapper w : wrappers) {
            if (w.getHolder() != holder) continue;

            return w.isLoaded() && w.isAdInitialized() && w.isTemplateInitialized();
        }
        return false;
    }
}
