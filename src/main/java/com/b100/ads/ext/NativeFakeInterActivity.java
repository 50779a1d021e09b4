package com.b100.ads.ext;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.safedk.android.utils.Logger;

import java.util.Random;

/**
 * Man hinh (Activity thu 2) hien quang cao native toan man hinh:
 *  - Single mode: dung NativeAdView + native ad lay tu SplitNativeCache hoac AarBridge.getNativeAd.
 *  - Auto mode  : dung NativeAdSource (NativeAdSources) de hien quang cao.
 *  - Click vao quang cao -> het dem nguoc thi hien nut dong.
 *  - Qua dem nguoc ma khong co click -> xu ly theo mode turnonForceShowClose / hideCloseDuringDelay.
 *  - Neu khong co native ad -> dong Activity ngay, KHONG ra man hinh trang.
 *  - Luon chi dung DUY NHAT 1 NativeAd.
 */
public class NativeFakeInterActivity extends Activity {

    public static final String EXTRA_AD_UNIT_NAME             = "adUnitName";
    public static final String EXTRA_PLACEMENT                = "placement";
    public static final String EXTRA_COUNTDOWN                = "countdownSeconds";
    public static final String EXTRA_SHOW_REAL_CLOSE          = "showRealClose";
    public static final String EXTRA_TURN_ON_FORCE_CLOSE      = "turnonForceShowClose";
    public static final String EXTRA_FORCE_CLOSE_DELAY        = "forceShowCloseDelay";
    public static final String EXTRA_HIDE_CLOSE_DURING_DELAY  = "hideCloseDuringDelay";
    public static final String EXTRA_UNITY_GAME_OBJECT        = "unityGameObject";
    public static final String EXTRA_UNITY_METHOD             = "unityMethod";
    // Nguon native ad o single mode: true = lay tu SplitNativeCache,
    // false = lay tu AarBridge.getNativeAd.
    public static final String EXTRA_FROM_CACHE               = "fromCache";
    // true = quang cao ngang (landscape), false = doc (portrait).
    public static final String EXTRA_LANDSCAPE                = "landscape";
    // Auto mode: key NativeAdSource trong NativeAdSources de hien quang cao.
    public static final String EXTRA_SOURCE                   = "source";
    // true = dark theme. Quyet dinh bo mau ui (nen/text/nut) cua popup.
    public static final String EXTRA_DARK_THEME               = "darkTheme";

    private static final String OPEN_STORE_TEXT = "Open store";
    // Mau 2 nut:
    private static final int COLOR_CLOSE_RANDOM_BG = 0xCC9AA0A6;  // nen bt_close_random
    private static final int COLOR_TEXT_PRIMARY    = 0xFFFFFFFF;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random();

    private String adUnitName;
    private String placement;
    private String unityGameObject;
    private String unityMethod;

    private int countdownSeconds;
    private int remainingSeconds;
    private boolean showRealClose;
    private boolean turnonForceShowClose;
    private int forceShowCloseDelay;
    private boolean hideCloseDuringDelay;
    private boolean fromCache;          // lay native ad tu SplitNativeCache
    private boolean landscape;          // landscape/portrait
    private boolean darkTheme;          // theme popup (nen/text/nut)
    private boolean cacheLocked;
    private NativeAdSource adSource;
    private boolean sourceBound;

    private NativeAdView adView;        // single mode
    private NativeAd nativeAd;
    private TextView txtCountdown;
    private Button btClose;             // nut X chinh (goc tren-phai)
    private TextView btOpenStore;       // nhan gia "Open store"
    private Button btCloseRandom;       // nut X o goc ngau nhien

    private boolean dismissSent;
    private boolean hasClickAds;    // da co click quang cao
    private boolean countdownFinished;
    private boolean forceClosePending;

    private Runnable countdownTask;
    private Runnable forceShowCloseTask;

    /**
     * Bat/tat theme toi cho popup QC. Mac dinh tat = sang.
     * Chi luu, khong tac dung ngay - ap dung cho lan mo man hinh quang cao ke tiep.
     */
    public static void setDarkTheme(boolean dark) {
        nextDarkTheme = dark;
    }

    private static volatile boolean nextDarkTheme = false;

    /** Trang thai theme hien tai; tuong ung voi setDarkTheme. false = sang. */
    static boolean isNextDarkTheme() {
        return nextDarkTheme;
    }

    /**
     * Mo man hinh o single mode (auto mode mo bang {@link #showFrom}).
     * fromCache=true -> dung native ad trong SplitNativeCache; =false -> dung
     * native ad tu AarBridge.getNativeAd. landscape = true -> man hinh ngang.
     */
    public static void show(String adUnitName,
                            String placement,
                            int countdownSeconds,
                            boolean showRealClose,
                            boolean turnonForceShowClose,
                            int forceShowCloseDelay,
                            boolean hideCloseDuringDelay,
                            String unityGameObject,
                            String unityMethod,
                            boolean fromCache,
                            boolean landscape) {
        start(null, adUnitName, placement, countdownSeconds,
                showRealClose, turnonForceShowClose, forceShowCloseDelay,
                hideCloseDuringDelay, unityGameObject, unityMethod, fromCache,
                landscape);
    }

    public static void showFrom(String source,
                                String adUnitName,
                                String placement,
                                int countdownSeconds,
                                boolean showRealClose,
                                boolean turnonForceShowClose,
                                int forceShowCloseDelay,
                                boolean hideCloseDuringDelay,
                                String unityGameObject,
                                String unityMethod,
                                boolean landscape) {
        start(source, adUnitName, placement, countdownSeconds,
                showRealClose, turnonForceShowClose, forceShowCloseDelay,
                hideCloseDuringDelay, unityGameObject, unityMethod, false,
                landscape);
    }

    private static void start(String source,
                              String adUnitName,
                              String placement,
                              int countdownSeconds,
                              boolean showRealClose,
                              boolean turnonForceShowClose,
                              int forceShowCloseDelay,
                              boolean hideCloseDuringDelay,
                              String unityGameObject,
                              String unityMethod,
                              boolean fromCache,
                              boolean landscape) {
        Activity act = AarBridge.getUnityActivity();
        if (act == null) {
            AarBridge.warn("khong co Unity activity de mo man hinh quang cao");
            // Huy cache va bao dismiss, khong hien man hinh trang.
            if (fromCache) {
                SplitNativeCache.clear();
            }
            AarBridge.sendToUnity(unityGameObject, unityMethod,
                    "OnAdDismissed", adUnitName, placement);
            return;
        }
        // Khong con native ad -> KHONG mo man hinh trang.
        // + auto mode: source phai co native ad cua adUnit.
        // + single mode fromCache: can native ad trong SplitNativeCache.
        // + single mode: can native ad tu AarBridge.getNativeAd.
        boolean hasNative;
        if (source != null) {
            NativeAdSource s = NativeAdSources.get(source);
            hasNative = s != null && s.hasAd(adUnitName);
        } else if (fromCache) {
            hasNative = SplitNativeCache.size() > 0;
        } else {
            hasNative = AarBridge.getNativeAd(adUnitName) != null;
        }
        if (!hasNative) {
            AarBridge.warn("khong con native ad -> khong mo man hinh quang cao"
                    + " (fromCache=" + fromCache + ", source=" + source + ")");
            AarBridge.sendToUnity(unityGameObject, unityMethod,
                    "OnAdDisplayFailed", adUnitName, placement);
            return;
        }
        Intent i = new Intent(act, NativeFakeInterActivity.class);
        i.putExtra(EXTRA_FROM_CACHE, fromCache);
        i.putExtra(EXTRA_LANDSCAPE, landscape);
        i.putExtra(EXTRA_DARK_THEME, isNextDarkTheme());
        if (source != null) i.putExtra(EXTRA_SOURCE, source);
        i.putExtra(EXTRA_AD_UNIT_NAME, adUnitName);
        i.putExtra(EXTRA_PLACEMENT, placement);
        i.putExtra(EXTRA_COUNTDOWN, countdownSeconds);
        i.putExtra(EXTRA_SHOW_REAL_CLOSE, showRealClose);
        i.putExtra(EXTRA_TURN_ON_FORCE_CLOSE, turnonForceShowClose);
        i.putExtra(EXTRA_FORCE_CLOSE_DELAY, forceShowCloseDelay);
        i.putExtra(EXTRA_HIDE_CLOSE_DURING_DELAY, hideCloseDuringDelay);
        i.putExtra(EXTRA_UNITY_GAME_OBJECT, unityGameObject);
        i.putExtra(EXTRA_UNITY_METHOD, unityMethod);
        safedkStartActivity(act, i);
        act.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setupAdScreen();
        } catch (Throwable t) {
            AarBridge.error("onCreate that bai -> dong quang cao", t);
            finish();
        }
    }

    private void setupAdScreen() {
        Intent i = getIntent();
        adUnitName = i.getStringExtra(EXTRA_AD_UNIT_NAME);
        placement = i.getStringExtra(EXTRA_PLACEMENT);
        unityGameObject = i.getStringExtra(EXTRA_UNITY_GAME_OBJECT);
        unityMethod = i.getStringExtra(EXTRA_UNITY_METHOD);
        countdownSeconds = i.getIntExtra(EXTRA_COUNTDOWN, 5);
        showRealClose = i.getBooleanExtra(EXTRA_SHOW_REAL_CLOSE, true);
        turnonForceShowClose = i.getBooleanExtra(EXTRA_TURN_ON_FORCE_CLOSE, true);
        forceShowCloseDelay = i.getIntExtra(EXTRA_FORCE_CLOSE_DELAY, 5);
        hideCloseDuringDelay = i.getBooleanExtra(EXTRA_HIDE_CLOSE_DURING_DELAY, false);
        fromCache = i.getBooleanExtra(EXTRA_FROM_CACHE, false);
        landscape = i.getBooleanExtra(EXTRA_LANDSCAPE, false);
        darkTheme = i.getBooleanExtra(EXTRA_DARK_THEME, false);
        String adSourceKey = i.getStringExtra(EXTRA_SOURCE);

        // Khoa huong man hinh quang cao: ngang hoac doc.
        // SENSOR_LANDSCAPE/SENSOR_PORTRAIT van cho xoay 180 do trong cung huong.
        try {
            setRequestedOrientation(landscape
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } catch (Throwable t) {
            AarBridge.warn("khong khoa duoc huong man hinh: " + t.getMessage());
        }

        AarBridge.log("onCreate adUnitName=" + adUnitName
                + ", countdown=" + countdownSeconds
                + ", showRealClose=" + showRealClose
                + ", turnonForceShowClose=" + turnonForceShowClose
                + ", forceShowCloseDelay=" + forceShowCloseDelay
                + ", hideCloseDuringDelay=" + hideCloseDuringDelay
                + ", darkTheme=" + darkTheme);

        // Chi lay DUY NHAT 1 native ad de hien:
        //  - auto mode -> source tu NativeAdSources.
        //  - single + fromCache -> ad dau tien trong SplitNativeCache.
        //  - single -> ad tu AarBridge.getNativeAd.
        if (adSourceKey != null) {
            adSource = NativeAdSources.get(adSourceKey);
        } else if (fromCache) {
            // Khoa cache trong luc quang cao nay dang hien.
            SplitNativeCache.setLocked(true);
            cacheLocked = true;
            nativeAd = SplitNativeCache.getFirst();
        } else {
            nativeAd = AarBridge.getNativeAd(adUnitName);
        }

        View content = (nativeAd != null || adSource != null)
                ? buildContent() : null;
        if (content == null) {
            // KHONG co native ad -> dong NGAY, KHONG ra man hinh trang.
            AarBridge.warn("khong co native ad -> dong man hinh");
            dismissSent = true;
            releaseCache();
            releaseSource();
            AarBridge.sendToUnity(unityGameObject, unityMethod,
                    "OnAdDisplayFailed", adUnitName, placement);
            finish();
            return;
        }

        setContentView(content);
        hideSystemUI();
        startCountdown();
        AarBridge.sendToUnity(unityGameObject, unityMethod,
                "OnAdDisplay", adUnitName, placement);
    }

    private View buildContent() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(
                SingleNativeLayout.palette(darkTheme).background);

        // Lop quang cao: single -> NativeAdView; auto -> view cua NativeAdSource.
        View adLayer;
        if (adSource != null) {
            adLayer = buildSourceView();
            if (adLayer == null) {
                return null;
            }
        } else {
            adView = buildAdView();
            adLayer = adView;
        }
        root.addView(adLayer, new FrameLayout.LayoutParams(MATCH, MATCH));

        // Lop overlay khong nhan cham de quang cao nhan duoc su kien.
        FrameLayout overlay = new FrameLayout(this);
        overlay.setClickable(false);
        overlay.setFocusable(false);
        root.addView(overlay, new FrameLayout.LayoutParams(MATCH, MATCH));

        buildOverlay(overlay);
        return root;
    }

    // ==================== single mode: dung NativeAd ====================
    private NativeAdView buildAdView() {
        return SingleNativeLayout.build(this, nativeAd, landscape, darkTheme);
    }

    // ==================== auto mode: dung NativeAdSource ====================
    private View buildSourceView() {
        NativeAdViews views = SingleNativeLayout.buildStructure(this,
                new FrameLayout(this), new FrameLayout(this), landscape,
                darkTheme);
        sourceBound = true;
        return adSource.bind(this, adUnitName, views, new Runnable() {
            @Override
            public void run() {
                try {
                    onAdClickDetected();
                } catch (Throwable t) {
                    AarBridge.error("xu ly click quang cao loi", t);
                }
            }
        });
    }

    // ==================== overlay ====================
    private void buildOverlay(FrameLayout overlay) {
        SingleNativeLayout.Palette pl = SingleNativeLayout.palette(darkTheme);
        // Kich thuoc va le cua nut close lay tu SingleNativeLayout.
        int[] slot = SingleNativeLayout.closeSlot(this, landscape);
        int sz = slot[0];
        int topMargin = slot[1];
        int endMargin = slot[2];
        final float closeTextPx = SingleNativeLayout.closeTextPx(this);

        // ==== So dem nguoc (vong tron). Khi het dem nguoc thi so tat va
        //      nut X hien tai cung vi tri. =====
        txtCountdown = new TextView(this);
        txtCountdown.setGravity(Gravity.CENTER);
        txtCountdown.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeTextPx);
        txtCountdown.setTypeface(null, Typeface.BOLD);
        txtCountdown.setTextColor(pl.countdownText);
        txtCountdown.setBackground(circle(pl.countdownBackground));
        overlay.addView(txtCountdown, topEnd(sz, sz, topMargin, endMargin));

        // Nut X chinh. Min-size 0 vi Button co min 48dp.
        btClose = new Button(this, null, android.R.attr.borderlessButtonStyle);
        btClose.setAllCaps(false);
        btClose.setText("\u2715");
        btClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeTextPx);
        btClose.setTypeface(null, Typeface.BOLD);
        btClose.setTextColor(pl.closeText);
        btClose.setBackground(circle(pl.closeBackground));
        // Chu X phai o GIUA nut: an padding + min-size cua Button de khung
        // bang dung o X => CENTER ra giua that su.
        btClose.setPadding(0, 0, 0, 0);
        btClose.setMinWidth(0);
        btClose.setMinHeight(0);
        btClose.setMinimumWidth(0);
        btClose.setMinimumHeight(0);
        btClose.setVisibility(View.GONE);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        overlay.addView(btClose, topEnd(sz, sz, topMargin, endMargin));

        // Nhan "Open store" khong bam duoc, cung hang voi nut X.
        btOpenStore = new TextView(this);
        btOpenStore.setGravity(Gravity.CENTER);
        btOpenStore.setText(OPEN_STORE_TEXT);
        btOpenStore.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        btOpenStore.setTypeface(null, Typeface.BOLD);
        btOpenStore.setTextColor(pl.openStoreText);

        btOpenStore.setClickable(false);
        btOpenStore.setFocusable(false);
        btOpenStore.setVisibility(View.GONE);
        overlay.addView(btOpenStore, topEnd(WRAP, sz, topMargin, endMargin));

        // ==== Nut X ngau nhien: 1 cai, hien o 1 goc ngau nhien ====
        btCloseRandom = new Button(this, null, android.R.attr.borderlessButtonStyle);
        btCloseRandom.setAllCaps(false);
        btCloseRandom.setText("\u2715");
        btCloseRandom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        btCloseRandom.setTypeface(null, Typeface.BOLD);
        btCloseRandom.setTextColor(COLOR_TEXT_PRIMARY);
        btCloseRandom.setBackground(circle(COLOR_CLOSE_RANDOM_BG));
        btCloseRandom.setPadding(0, 0, 0, 0);
        btCloseRandom.setMinWidth(0);
        btCloseRandom.setMinHeight(0);
        btCloseRandom.setMinimumWidth(0);
        btCloseRandom.setMinimumHeight(0);
        btCloseRandom.setVisibility(View.GONE);
        btCloseRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
        overlay.addView(btCloseRandom,
                corner(dp(40), dp(40), Gravity.TOP | Gravity.START, dp(14)));
    }

    // ========================================================================
    // Dem nguoc
    // ========================================================================
    private void startCountdown() {
        remainingSeconds = countdownSeconds;
        if (remainingSeconds <= 0) {
            txtCountdown.setVisibility(View.GONE);
            onCountdownComplete();
            return;
        }
        txtCountdown.setVisibility(View.VISIBLE);
        txtCountdown.setText(String.valueOf(remainingSeconds));
        countdownTask = new Runnable() {
            @Override
            public void run() {
                try {
                    remainingSeconds--;
                    txtCountdown.setText(String.valueOf(Math.max(remainingSeconds, 0)));
                    if (remainingSeconds <= 0) {
                        onCountdownComplete();
                    } else {
                        scheduleCountdownTick();
                    }
                } catch (Throwable t) {
                    AarBridge.error("countdown loi -> mo nut close", t);
                    if (btClose != null) btClose.setVisibility(View.VISIBLE);
                }
            }
        };
        scheduleCountdownTick();
    }

    private void scheduleCountdownTick() {
        if (countdownTask == null || countdownFinished) return;
        handler.removeCallbacks(countdownTask);
        handler.postDelayed(countdownTask, 1000);
    }

    private void onCountdownComplete() {
        countdownFinished = true;
        countdownTask = null;
        txtCountdown.setVisibility(View.GONE);

        if (hasClickAds || showRealClose) {
            AarBridge.log("het dem nguoc -> hien bt_close (hasClickAds="
                    + hasClickAds + ", showRealClose=" + showRealClose + ")");
            btClose.setVisibility(View.VISIBLE);
            return;
        }

        AarBridge.log("het dem nguoc -> "
                + (hideCloseDuringDelay ? "de trong" : "hien bt_open_store")
                + ", turnonForceShowClose=" + turnonForceShowClose
                + ", forceShowCloseDelay=" + forceShowCloseDelay);
        if (!hideCloseDuringDelay) {
            btOpenStore.setVisibility(View.VISIBLE);
        }
        if (!turnonForceShowClose) return;

        // Sau forceShowCloseDelay giay hien nut dong (btClose hoac nut X ngau nhien).
        // Hen gio tam dung khi Activity vao nen (pauseTimers).
        forceClosePending = true;
        forceShowCloseTask = new Runnable() {
            @Override
            public void run() {
                forceClosePending = false;
                forceShowCloseTask = null;
                try {
                    if (hideCloseDuringDelay) {
                        btClose.setVisibility(View.VISIBLE);
                    } else {
                        showRandomCloseButton();
                    }
                } catch (Throwable t) {
                    AarBridge.error("force show close loi -> mo nut close thuong", t);
                    if (btClose != null) btClose.setVisibility(View.VISIBLE);
                }
            }
        };
        handler.postDelayed(forceShowCloseTask, Math.max(0, forceShowCloseDelay) * 1000L);
    }

    // ==================== nut X ngau nhien ====================
    /**
     * Hien btCloseRandom o mot goc ngau nhien, le ngau nhien 8..21dp.
     */
    private void showRandomCloseButton() {
        FrameLayout.LayoutParams lp =
                (FrameLayout.LayoutParams) btCloseRandom.getLayoutParams();
        lp.gravity = randomCornerGravity();
        int margin = dp(8 + random.nextInt(14));
        lp.leftMargin = margin;
        lp.topMargin = margin;
        lp.rightMargin = margin;
        lp.bottomMargin = margin;
        btCloseRandom.setLayoutParams(lp);
        btCloseRandom.setVisibility(View.VISIBLE);
    }

    /** Goc ngau nhien; bo goc tren-phai khi nhan Open store dang hien. */
    private int randomCornerGravity() {
        boolean storeVisible = btOpenStore != null
                && btOpenStore.getVisibility() == View.VISIBLE;
        int i = random.nextInt(storeVisible ? 3 : 4);
        switch (i) {
            case 0: return Gravity.TOP | Gravity.START;
            case 1: return Gravity.BOTTOM | Gravity.START;
            case 2: return Gravity.BOTTOM | Gravity.END;
            default:return Gravity.TOP | Gravity.END;
        }
    }

    // ==================== Click ====================
    /**
     * Goi khi phat hien click quang cao: huy hen gio force-close, an nut X
     * ngau nhien, va hien btClose neu dem nguoc da xong.
     */
    private void onAdClickDetected() {
        if (hasClickAds) return;
        hasClickAds = true;
        AarBridge.log("phat hien click quang cao -> mo nut close");

        if (forceShowCloseTask != null) {
            handler.removeCallbacks(forceShowCloseTask);
            forceShowCloseTask = null;
        }
        forceClosePending = false;

        // btCloseRandom luon bi an khi phat hien click; het dem nguoc se
        // hien btClose.
        btCloseRandom.setVisibility(View.GONE);
        if (countdownFinished) {
            btOpenStore.setVisibility(View.GONE);
            btClose.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCloseAvailable() {
        return btClose == null || btCloseRandom == null
                || btClose.getVisibility() == View.VISIBLE
                || btCloseRandom.getVisibility() == View.VISIBLE;
    }

    // ==================== Dong ====================
    private void closeAd() {
        finish();
        overridePendingTransition(0, 0);
    }

    // ==================== Vong doi ====================
    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Roi man hinh khi chua dong -> coi nhu da click quang cao.
            if (!isFinishing()) {
                onAdClickDetected();
            }
            pauseTimers();
        } catch (Throwable t) {
            AarBridge.error("onPause loi", t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            hideSystemUI();
            // Lap lai cac hen gio da tam dung trong onPause.
            resumeTimers();
        } catch (Throwable t) {
            AarBridge.error("onResume loi", t);
        }
    }

    private void pauseTimers() {
        if (countdownTask != null) handler.removeCallbacks(countdownTask);
        if (forceShowCloseTask != null) handler.removeCallbacks(forceShowCloseTask);
    }

    private void resumeTimers() {
        scheduleCountdownTick();
        if (forceShowCloseTask != null && forceClosePending) {
            // Huy tac vu cu (neu con) roi queue lai toan bo thoi gian.
            handler.removeCallbacks(forceShowCloseTask);
            handler.postDelayed(forceShowCloseTask,
                    Math.max(0, forceShowCloseDelay) * 1000L);
        }
    }

    private void releaseCache() {
        if (cacheLocked) {
            cacheLocked = false;
            SplitNativeCache.release();
        }
    }

    private void releaseSource() {
        if (adSource != null && sourceBound) {
            sourceBound = false;
            try {
                adSource.unbind(adUnitName);
            } catch (Throwable t) {
                AarBridge.error("unbind nguon quang cao loi", t);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (isCloseAvailable()) {
            closeAd();
        } else {
            AarBridge.log("chan nut Back - chua den luc dong quang cao");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        try {
            pauseTimers();
            handler.removeCallbacksAndMessages(null);
        } catch (Throwable t) {
            AarBridge.error("onDestroy loi khi don timer", t);
        }
        releaseCache();
        releaseSource();
        if (!dismissSent) {
            dismissSent = true;
            AarBridge.sendToUnity(unityGameObject, unityMethod,
                    "OnAdDismissed", adUnitName, placement);
        }
        if (adView != null) {
            try {
                adView.destroy();
            } catch (Throwable t) {
                AarBridge.error("destroy NativeAdView loi", t);
            }
            adView = null;
        }
        nativeAd = null;
        super.onDestroy();
    }

    // ==================== System UI ====================
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            try {
                hideSystemUI();
            } catch (Throwable t) {
                AarBridge.error("onWindowFocusChanged loi", t);
            }
        }
    }

    /** An thanh he thong (immersive sticky) va giu man hinh sang. */
    private void hideSystemUI() {
        Window window = getWindow();
        if (window == null) return;
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        final View decor = window.peekDecorView();
        if (decor == null) return;
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            } else {
                WindowInsetsController controller = window.getInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars()
                            | WindowInsets.Type.navigationBars());
                    controller.setSystemBarsBehavior(
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
            }
        } catch (Throwable t) {
            AarBridge.warn("khong an duoc system bar: " + t.getMessage());
        }
    }

    // ==================== Layout helpers ====================
    private FrameLayout.LayoutParams topEnd(int w, int h, int topMargin, int endMargin) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.topMargin = topMargin;
        lp.rightMargin = endMargin;
        lp.setMarginEnd(endMargin);
        return lp;
    }

    private FrameLayout.LayoutParams corner(int w, int h, int gravity, int margin) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.gravity = gravity;
        lp.leftMargin = margin;
        lp.topMargin = margin;
        lp.rightMargin = margin;
        lp.bottomMargin = margin;
        return lp;
    }

    private GradientDrawable roundedRect(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(color);
        d.setCornerRadius(radius);
        return d;
    }

    private GradientDrawable circle(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    private int dp(int v) {
        return (int) (v * getResources().getDisplayMetrics().density);
    }

    // SafeDK wrapper quanh Activity.startActivity: ghi log, bo qua intent null.
    public static void safedkStartActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
