/*
 * Draws a pointer image in a non-focusable, non-touchable system overlay window and moves it to
 * remote pointer coordinates. Public calls may come from any thread, but every view and window
 * change is posted to a main-looper Handler, so those tasks run in the order they were posted.
 * startService must run first: its first task creates the view that later tasks use, and its
 * second task measures the overlay's screen offset, which position updates wait for. A repeating
 * timer hides the image once mHideTimeout ms pass without a call to show, move, down or up.
 */
package com.obrivex.android.anymote.server.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obrivex.android.anymote.server.R;

public class CursorService {

    private Handler mHandler;

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mParams;
    /**
     * Repeating hide timer, kept so stopService can cancel it.
     */
    private Runnable mHidder;
    
    private ImageView mCursorView;

    private Context mContext;

    /**
     * Wall-clock time in ms when the cursor is due to hide; 0 means no deadline is pending.
     */
    private long mHideAt = 0;
    private int mHideTimeout = 10000;

    /**
     * Largest hotspot among the three cursors, and the one Point all of them share after
     * construction; it is subtracted from positions so the hotspot lands on the requested point.
     */
    private Point mHotspotOffset = new Point();

    /**
     * Difference between the requested and the actual overlay origin; null until measured, and
     * adjustCursorPos keeps re-posting itself until it is set.
     */
    private Point mOnScreenOffset = null;

    private Point mCurrentPos;

    private boolean mHidden = true;

    CursorRes mAnchorCursor;
    CursorRes mTouchCursor;
    CursorRes mHoverCursor;
    CursorRes mCurrentCursor;

    public CursorService(Context context) {
        mHandler = new Handler(Looper.getMainLooper());

        mParams = new WindowManager.LayoutParams();
        
        mCurrentPos = new Point();

        mContext = context;

        mAnchorCursor = new CursorRes(R.drawable.pointer_spot_anchor);
        mTouchCursor = new CursorRes(R.drawable.pointer_spot_touch);
        mHoverCursor = new CursorRes(R.drawable.pointer_spot_hover);

        mHotspotOffset.set(0, 0);

        // Takes the largest half-width and half-height among the cursors, e.g. images 20 and 40
        // pixels wide give a hotspot x of 20.
        for (CursorRes cur: new CursorRes[] {mAnchorCursor, mTouchCursor, mHoverCursor}) {
            if (cur.hotspot.x > mHotspotOffset.x) {
                mHotspotOffset.x = cur.hotspot.x;
            }
            if (cur.hotspot.y > mHotspotOffset.y) {
                mHotspotOffset.y = cur.hotspot.y;
            }
        }

        // Pads each smaller image so its centre lines up with the shared hotspot: a 20-wide image
        // gets left padding 20 - 10 = 10, and a 40-wide one gets 0.
        for (CursorRes cur: new CursorRes[] {mAnchorCursor, mTouchCursor, mHoverCursor}) {
            cur.offset.x = mHotspotOffset.x - cur.hotspot.x;
            cur.offset.y = mHotspotOffset.y - cur.hotspot.y;
            cur.hotspot = mHotspotOffset;
        }

        mCurrentCursor = mHoverCursor;

        mWindowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void startService() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                // The second task compares the view's actual screen location with this same
                // 123,123 to find mOnScreenOffset.
                mParams.x = 123;
                mParams.y = 123;
                mParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY;
                mParams.format = PixelFormat.RGBA_8888;
                mParams.gravity = Gravity.TOP | Gravity.LEFT;

                mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                mParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                mParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

                mCursorView = new ImageView(mContext);

                mWindowManager.addView(mCursorView, mParams);
            }
        });

        mHandler.post(new Runnable() {
            int retry = 0;

            @Override
            public void run() {
                int[] locOnScreen = new int[2];

                mCursorView.getLocationOnScreen(locOnScreen);

                // A (0, 0) location is taken to mean the view is not laid out yet, so the task
                // retries every 100 ms, and after 11 retries it falls back to a zero offset.
                if (locOnScreen[0] == 0 && locOnScreen[1] == 0) {
                    if (retry > 10) {
                        // Failed to get on screen offset (probably, failed to
                        // show cursor view for input). Assume that we will not
                        // support absolute location then.
                        mOnScreenOffset = new Point();
                    } else {
                        retry++;
                        mHandler.postDelayed(this, 100);
                    }
                } else {
                    // E.g. a view placed at 123 but shown at 150 gives an offset of -27, which
                    // cancels that shift in later positions.
                    mOnScreenOffset = new Point(
                            123 - locOnScreen[0],
                            123 - locOnScreen[1]);
                }
            }
        });

        mHandler.postDelayed(mHidder = new Runnable() {
            @Override
            public void run() {
                // show only pushes mHideAt forward and does not reschedule the timer, so here the
                // timer sleeps for the remaining time and clears the deadline; the next wake then
                // hides unless show ran again. E.g. shown at t and checked at t+4000, it waits
                // 6000 ms more.
                if (mHideAt != 0) {
                    long delay = mHideAt - System.currentTimeMillis();
                    mHideAt = 0;

                    if (delay > 0) {
                        mHandler.postDelayed(this, delay);
                        return;
                    }
                }

                if (!mHidden) {
                    hide();
                }

                // Keeps polling once per timeout, so a later show is also hidden in time.
                mHandler.postDelayed(this, mHideTimeout);
            }
        }, mHideTimeout);
    }

    public void stopService() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mWindowManager.removeView(mCursorView);
            }
        });
        // Cancels the hide timer at once; the view removal still runs on the main thread.
        mHandler.removeCallbacks(mHidder);
    }

    public void move(int x, int y) {
        show();

        mCurrentPos.set(x, y);
        adjustCursorPos();
    }

    public void down() {
        show();
        switchCursor(mTouchCursor);
    }

    public void up() {
        show();
        switchCursor(mHoverCursor);
    }

    /**
     * A null argument keeps the current cursor but still reapplies its image and padding.
     */
    private void switchCursor(CursorRes cursor) {
        if (cursor != null) {
            mCurrentCursor = cursor;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCursorView.setImageDrawable(mCurrentCursor.drawable);
                mCursorView.setPadding(mCurrentCursor.offset.x, mCurrentCursor.offset.y, 0, 0);
            }
        });
    }

    public void show() {
        // Extends the deadline on every call, even when the cursor is already visible.
        mHideAt = System.currentTimeMillis() + mHideTimeout;

        if (mHidden) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCursorView.setImageDrawable(mCurrentCursor.drawable);
                }
            });
            // Repositions on becoming visible, so the image appears at the last known point.
            adjustCursorPos();
            mHidden = false;
        }
    }

    public void hide() {
        // Clears the deadline so a pending timer wake does not sleep again.
        mHideAt = 0;

        if (!mHidden) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mCursorView.setImageDrawable(null);
                }
            });
            mHidden = true;
        }
    }

    private void adjustCursorPos() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnScreenOffset == null) {
                    mHandler.post(this);
                } else {
                    // Places the window so the shared hotspot sits on mCurrentPos, after
                    // correcting for the measured screen offset.
                    mParams.x = mCurrentPos.x + mOnScreenOffset.x - mHotspotOffset.x;
                    mParams.y = mCurrentPos.y + mOnScreenOffset.y - mHotspotOffset.y;

                    mWindowManager.updateViewLayout(mCursorView, mParams);
                }
            }
        });
    }

    /**
     * One pointer image with its centre hotspot and its padding offset; it reads the outer
     * mContext, so it is built only after that field is set.
     */
    class CursorRes {
        Point hotspot = new Point();
        Point offset = new Point();
        Drawable drawable;

        CursorRes(int resId) {
            drawable = mContext.getResources().getDrawable(resId);
            hotspot.x = drawable.getMinimumWidth() / 2;
            hotspot.y = drawable.getMinimumHeight() / 2;
        }
    }

}
