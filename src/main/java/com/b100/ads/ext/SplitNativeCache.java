package com.b100.ads.ext;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Hàng đợi NativeAd lấy ra từ pool của AAR (qua {@link AarBridge}).
 *
 * <p>Giữ tối đa {@link #capacity()} ad. Ad không nhận vào hàng đợi (đầy hoặc đang khóa)
 * hay bị cắt bớt được trả về pool; AAR không nhận lại thì hủy.</p>
 */
public final class SplitNativeCache {

    /** Sức chứa MẶC ĐỊNH. Đổi runtime qua {@link #setCapacity}. */
    public static final int CAPACITY = 2;

    /** CHẶN TRÊN của sức chứa — {@link #setCapacity} không vượt được. */
    public static final int MAX_CAPACITY = 4;

    /** Sức chứa HIỆN TẠI — setCapacity() đổi runtime, kẹp vào [1, MAX_CAPACITY]. */
    private static int capacity = CAPACITY;

    /** Đang khóa (đang show): không nhận ad mới, không clear, không cắt bớt. */
    private static boolean locked;

    /**
     * Index 0 holds the oldest ad. Trimming removes from the front. Each entry keeps its ad unit
     * key so the ad goes back to the same pool slot.
     */
    private static final ArrayList<Entry> queue = new ArrayList<>(MAX_CAPACITY);

    /** Tắt cache khi không lấy được ad ra khỏi pool của AAR. */
    private static boolean supported = true;

    private SplitNativeCache() {
    }

    /** Sức chứa hiện tại. */
    public static synchronized int capacity() {
        return capacity;
    }

    /**
     * Đặt sức chứa hàng đợi (kẹp vào [1, MAX_CAPACITY]). Áp dụng ngay: cắt bớt
     * phần thừa khi hàng đợi đang quá đầy — ad thừa được trả về pool.
     */
    public static synchronized void setCapacity(int value) {
        // Clamped to [1, MAX_CAPACITY]. For example, 0 becomes 1 and 9 becomes 4.
        int next = Math.max(1, Math.min(MAX_CAPACITY, value));
        // An unchanged capacity skips the log and the trim.
        if(next == capacity) return;
        capacity = next;
        AarBridge.log("doi suc chua queue -> " + capacity);
        trimToCapacity();
    }

    /** Cắt hàng đợi cho vừa capacity (trả ad cũ nhất về pool) — KHÔNG khi đang khóa. */
    private static void trimToCapacity() {
        // While locked the queue may stay above capacity, for example after a shrink during a
        // show. setLocked(false) trims it later.
        if(locked) return;
        while(queue.size() > capacity) giveBack(queue.remove(0));
    }

    /**
     * Số ad hiện có trong hàng đợi.
     * @return -1 nếu cache đã tắt ({@link #supported}).
     */
    public static int size() {
        // Returns -1 once offer() has turned the cache off. Nothing shown here sets supported back
        // to true.
        synchronized(SplitNativeCache.class) {
            return supported ? queue.size() : -1;
        }
    }

    /**
     * Ad thứ {@code index} trong hàng đợi, null nếu ngoài phạm vi.
     */
    public static synchronized NativeAd get(int index) {
        if(index < 0 || index >= queue.size()) return null;
        return queue.get(index).ad;
    }
    public static NativeAd getFirst(){
        synchronized(SplitNativeCache.class){
            if(queue.isEmpty()) return null;
            return queue.get(0).ad;
        }
    }

    /** Trả hết ad trong hàng đợi về pool — bỏ qua khi đang khóa. */
    public static synchronized void clear() {
        if(locked){
            AarBridge.warn("queue dang khoa (show) -> khong clear");
            return;
        }
        returnAllToPool();
    }
    /**
     * Unlike clear(), this always empties the queue because it unlocks first.
     */
    public static synchronized void release(){
        locked = false;
        AarBridge.log("queue mo khoa -> tra ad ve pool");
        returnAllToPool();
    }

    /**
     * AAR đang giữ ad cho {@code adUnitName}.
     */
    public static synchronized boolean hasAd(String adUnitName) {
        return AarBridge.getNativeAd(adUnitName) != null;
    }

    /**
     * Khóa NỘI DUNG của ad đang giữ cho {@code adUnitName} ("headline\nbody"), "" nếu chưa
     * có ad/không đọc được.
     *
     * <p>Đọc trên main thread; gọi từ luồng khác thì chờ tối đa
     * {@link #CONTENT_KEY_TIMEOUT_MS}, quá hạn trả "".</p>
     */
    public static String contentKey(String adUnitName) {
        // The lambda can only capture effectively final locals, so the result goes in a
        // one-element array. "" stays when there is no ad, no content or an error.
        final String[] holder = {""};
        Runnable read = () -> {
            try {
                NativeAd ad = AarBridge.getNativeAd(adUnitName);
                if(ad == null) return;
                String headline = ad.getHeadline();
                String body = ad.getBody();
                headline = headline == null ? "" : headline.trim();
                body = body == null ? "" : body.trim();
                if(headline.isEmpty() && body.isEmpty()) return; // không có nội dung -> ""
                // For example, headline " Sale " and body null give "Sale\n".
                holder[0] = headline + "\n" + body;
            }
            catch(Throwable t) {
                AarBridge.error("doc noi dung NativeAd loi", t);
            }
        };
        try {
            // On the main thread, read directly. Posting and then waiting would block the main
            // thread on its own queue until the timeout.
            if(Looper.myLooper() == Looper.getMainLooper()) read.run();
            else {
                // Chờ main thread đọc xong, có timeout để không kẹt luồng gọi.
                FutureTask<Void> task = new FutureTask<>(read, null);
                new Handler(Looper.getMainLooper()).post(task);
                // After 300 ms this throws TimeoutException, which the catch below turns into "".
                // The posted task is not cancelled and may still run later.
                task.get(CONTENT_KEY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
        }
        catch(Throwable t) {
            AarBridge.warn("khong doc duoc noi dung ad cua " + adUnitName + ": " + t);
            return "";
        }
        return holder[0];
    }

    private static final long CONTENT_KEY_TIMEOUT_MS = 300L;

    /**
     * Lấy ad đang giữ cho {@code adUnitName} ra khỏi pool AAR và hủy.
     */
    public static synchronized void discard(String adUnitName){
        NativeAd ad = AarBridge.takeNativeAd(adUnitName);
        if(ad != null) {
            destroy(ad);
            AarBridge.log("huy ad cu da bi thay: " + adUnitName);
        }
    }

    private static void returnAllToPool() {
        // Gives entries back oldest first, then clears the list so no entry is handed back twice.
        for(int i = 0; i < queue.size(); i++) giveBack(queue.get(i));
        queue.clear();
    }

    /** Trả ad về pool theo key của nó; AAR không nhận lại được thì destroy. */
    private static void giveBack(Entry entry) {
        // If the pool refuses the ad, no one holds it any more, so it is destroyed here.
        if(!AarBridge.putNativeAd(entry.key, entry.ad)) destroy(entry.ad);
    }

    /** Khóa/mở khóa hàng đợi; mở khóa thì cắt bớt về capacity. */
    public static synchronized void setLocked(boolean value) {
        locked = value;
        AarBridge.log("queue " + (value ? "khoa (dang show)" : "mo khoa"));
        if(!locked) trimToCapacity();
    }

    /**
     * Lấy ad của {@code adUnitName} ra khỏi pool AAR và thêm vào hàng đợi. Đang khóa hoặc
     * hàng đợi đầy thì ad được trả lại pool.
     */
    public static synchronized void offer(String adUnitName) {
        if(!supported) return;
        NativeAd ad = AarBridge.takeNativeAd(adUnitName);
        if(ad == null) {
            // A null ad alone only means nothing is pooled for this unit. The cache is turned off
            // only when the pool itself cannot be reached.
            if(!AarBridge.isPoolAccessible()) {
                supported = false;
                AarBridge.warn("khong lay duoc ad ra khoi pool cua AAR -> tat cache 2 native");
            }
            return;
        }
        Entry entry = new Entry(ad, adUnitName);
        if(locked) {
            AarBridge.log("queue dang khoa (show) -> khong nhan ad tu " + adUnitName);
            giveBack(entry);
            return;
        }
        // A full queue rejects the newest ad and does not evict the oldest.
        if(queue.size() >= capacity) {
            AarBridge.log("queue day (" + capacity + ") -> de ad tu " + adUnitName + " lai pool");
            giveBack(entry);
            return;
        }
        queue.add(entry);
        AarBridge.log("queue <- " + adUnitName + " (size=" + queue.size() + "/" + capacity + ")");
    }

    /**
     * Errors are logged rather than thrown, so trim and return loops keep going past one bad ad.
     */
    private static void destroy(NativeAd ad) {
        if(ad == null) return;
        try { ad.destroy(); }
        catch(Throwable t) { AarBridge.error("destroy NativeAd loi", t); }
    }

    private static final class Entry {
        final NativeAd ad;
        final String key;

        Entry(NativeAd ad, String key) {
            this.ad = ad;
            this.key = key;
        }
    }

}
