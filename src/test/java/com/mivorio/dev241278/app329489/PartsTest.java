/*
 * Exercises small view, audio and collection helpers one at a time under Robolectric, each built
 * directly and driven by hand rather than through a screen. Timing checks advance the paused main
 * looper's clock explicitly. The scroll test installs an anonymous parent that records every
 * nested-scroll callback. Empty and out-of-range input is gathered in errorPaths at the end.
 */
package com.mivorio.dev241278.app329489;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    /**
     * Robolectric's application context, used by the view and audio subjects below.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void charRingBuffer() {
        CharRingBuffer b = new CharRingBuffer(3); // rounds up to 4
        b.addLast('b');
        b.addLast('c');
        b.addFirst('a');
        b.addLast('d');
        // toString runs from first to last element, so the 'a' added at the front comes ahead of
        // 'b' and 'c'.
        assertEquals("abcd", b.toString());
        b.addLast('e'); // full: overwrites the oldest and wraps
        assertEquals("bcde", b.toString());
        // endsWith compares against the newest elements, and it accepts both a String and a char
        // array.
        assertTrue(b.endsWith("de") && b.endsWith(new char[] {'c', 'd', 'e'}));
        // "ce" is not contiguous at the tail, and "abcde" is longer than the four chars held, so
        // both fail.
        assertFalse(b.endsWith("ce") || b.endsWith("abcde"));
        b.addFirst('x'); // full: overwrites the last
        assertEquals("xbcd", b.toString());
        assertEquals('x', b.removeFirst());
        assertEquals('b', b.peekFirst());
        assertEquals('d', b.peekLast());
        // After 'x' is removed, b, c and d fill three of the four slots, leaving one free.
        assertEquals(1, b.remainingCapacity());
    }

    @Test
    public void itemArray() {
        // Two separate arrays of the same size, so equality below can only come from their
        // contents.
        ItemList a = new ItemArray(4), o = new ItemArray(4);
        a.set(2, new ArrayEntry("x"));
        o.set(2, new ArrayEntry("x"));
        assertNull(a.get(0));
        assertEquals("x", a.get(2).value);
        // Equal contents, including the empty slots 0, 1 and 3, make the arrays equal and give
        // them equal hashes.
        assertEquals(a, o);
        assertEquals(a.hashCode(), o.hashCode());
        a.set(3, new ArrayEntry("y"));
        assertEquals("y", a.get(3).value);
        assertNotEquals(a, o);
    }

    @Test
    public void periodicTask() {
        // A one-element array, so the lambda can change the count.
        int[] runs = {0};
        PeriodicTask t = new PeriodicTask(() -> runs[0]++);
        // Only the first tick is posted here; later ticks come from the task rescheduling itself.
        t.handler.postDelayed(t.tickTask, t.intervalMs);
        // The paused main looper runs only what falls due within the idled time. Two runs by 1499
        // ms and a third at exactly 1500 ms fit evenly spaced ticks every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertEquals(2, runs[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(3, runs[0]);
        // With task cleared, the next tick neither runs anything nor posts itself again.
        t.task = null;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3, runs[0]);
        assertFalse(t.handler.hasCallbacks(t.tickTask));
    }

    @Test
    public void audioFocusManager() {
        StringBuilder got = new StringBuilder();
        // Each callback is recorded as one letter, so the order of calls can be compared as a
        // string.
        AudioFocusManager m = new AudioFocusManager(ctx, new FocusCallback() {
            public void onFocusGained() { got.append('g'); }
            public void onFocusLost(boolean duck) { got.append(duck ? 'd' : 'l'); }
        });
        ShadowAudioManager sam = shadowOf((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE));
        // The shadow grants the request, and the recorded request shows the music stream and the
        // hint that was passed.
        assertTrue(m.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
        ShadowAudioManager.AudioFocusRequest r = sam.getLastAudioFocusRequest();
        assertEquals(AudioManager.STREAM_MUSIC, r.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, r.durationHint);
        for (int c : new int[] {AudioManager.AUDIOFOCUS_GAIN, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS}) {
            // Focus changes are fed straight to the listener the manager registered, as the system
            // would deliver them.
            r.listener.onAudioFocusChange(c);
        }
        // Gain maps to 'g' and a loss that may duck maps to 'd'. Both transient and permanent
        // losses map to 'l', which is onFocusLost(false).
        assertEquals("gdll", got.toString());
        sam.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // When the request is refused, requestFocus returns false.
        assertFalse(m.requestFocus(AudioManager.AUDIOFOCUS_GAIN));
    }

    @Test
    public void nestedScrollWebView() {
        List<String> got = new ArrayList<>();
        FrameLayout parent = new FrameLayout(ctx) {
            @Override public boolean onStartNestedScroll(View c, View t, int axes) {
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }
            @Override public void onNestedPreScroll(View t, int dx, int dy, int[] consumed) {
                got.add("pre " + dy);
                // The parent takes half of each dy, rounding down, and leaves the rest to the web
                // view.
                consumed[1] = dy / 2;
                t.offsetTopAndBottom(-consumed[1]); // the parent moves the page up by what it took
            }
            @Override public void onNestedScroll(View t, int dxC, int dyC, int dxU, int dyU) {
                got.add("scroll " + dyC + " " + dyU);
            }
            @Override public void onStopNestedScroll(View t) {
                got.add("stop");
            }
        };
        NestedScrollWebView w = new NestedScrollWebView(ctx, null);
        parent.addView(w);
        Robolectric.setupActivity(android.app.Activity.class).setContentView(parent);
        // The page starts scrolled down by 10 px.
        w.scrollTo(0, 10);
        long now = SystemClock.uptimeMillis();
        // Each pair is an action and a y in view coordinates; the finger moves up, which gives a
        // positive dy.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 260},
                {MotionEvent.ACTION_MOVE, 230}, {MotionEvent.ACTION_UP, 230}};
        for (int[] mv : moves) {
            MotionEvent e = MotionEvent.obtain(now, now, mv[0], 50, mv[1], 0);
            w.onTouchEvent(e);
            // The view must leave no offset of its own on the event it was handed.
            assertEquals("the caller's event keeps its place", mv[1], e.getY(), 0f);
            e.recycle();
            if (mv[0] == MotionEvent.ACTION_DOWN) assertTrue(w.hasNestedScrollingParent());
        }
        // The move from 300 to 260 gives dy 40: the parent takes 20 and moves the view up 20, and
        // the view scrolls the other 20 itself. The next dy is 50 rather than 30, because the 20
        // px offset is added back as if the last y were 280. The parent then takes 25 and the view
        // 25.
        assertEquals(List.of("pre 40", "scroll 20 0", "pre 50", "scroll 25 0", "stop"), got);
        assertFalse(w.hasNestedScrollingParent());
    }

    @Test
    public void maxTextureSizeLinearLayout() {
        // Both statics are seeded with a marker value, so any write would show.
        TextureLimits.maxWidth = TextureLimits.maxHeight = 7;
        // A plain Canvas is not hardware accelerated, and the limits stay as they were.
        new MaxTextureSizeLinearLayout(ctx, null).draw(new Canvas());
        assertEquals(7, TextureLimits.maxWidth);
        // A hardware-accelerated canvas reports its bitmap limits, and draw copies them into the
        // shared statics.
        new MaxTextureSizeLinearLayout(ctx, null).draw(new Canvas() {
            @Override public boolean isHardwareAccelerated() { return true; }
            @Override public int getMaximumBitmapWidth() { return 4096; }
            @Override public int getMaximumBitmapHeight() { return 2048; }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
    }

    @Test
    public void glideConfiguration() throws Exception {
        GlideBuilder builder = new GlideBuilder(ctx);
        GlideModule module = new GlideConfiguration();
        module.applyOptions(ctx, builder);
        // The builder keeps the decode format in a non-public field, so the test reads it by
        // reflection after applyOptions.
        java.lang.reflect.Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }

    /**
     * Each call makes a distinct Request whose every method returns null. Only identity is used,
     * because a method with a primitive return type would throw on that null.
     */
    private static Request request() {
        return (Request) java.lang.reflect.Proxy.newProxyInstance(Request.class.getClassLoader(),
                new Class<?>[] {Request.class}, (proxy, method, args) -> null);
    }

    @Test
    public void clearingTarget() {
        // Target and holder share one request slot, so a write through either is seen by the
        // other.
        RequestHolder holder = new RequestHolder();
        ClearingTarget<Object> t = new ClearingTarget<>(holder);
        Request r = request();
        t.setRequest(r);
        assertSame(r, holder.getRequest());
        Request other = request();
        holder.setRequest(other);
        assertSame(other, t.getRequest());
        int[] size = new int[2];
        // The array shows that the callback ran with Integer.MIN_VALUE for both sides before
        // getSize threw.
        assertThrows(IllegalArgumentException.class, () -> t.getSize((w, h) -> { size[0] = w; size[1] = h; }));
        assertArrayEquals(new int[] {Integer.MIN_VALUE, Integer.MIN_VALUE}, size);
    }

    @Test
    public void errorPaths() {
        CharRingBuffer b = new CharRingBuffer(4);
        // An empty buffer peeks as char 0 instead of throwing, unlike removeFirst.
        assertEquals(0, b.peekFirst());
        assertEquals(0, b.peekLast());
        assertThrows(NoSuchElementException.class, b::removeFirst);
        ItemArray a = new ItemArray(2);
        // Index 2 is one past the end of a size-2 array and -1 is below it. Both writes are
        // dropped without an exception.
        a.set(2, new ArrayEntry("x"));
        a.set(-1, new ArrayEntry("x"));
        assertEquals(new ItemArray(2), a);
        a.set(0, new ArrayEntry("y"));
        // Reads of an unset slot and of out-of-range indices all give null.
        assertNull(a.get(1));
        assertNull(a.get(5));
        assertNull(a.get(-1));
    }
}
