/*
 * Draws a trimming bar over a strip of thumbnail views: two side handles bound a time range, a
 * user handle marks a point inside it, two labels show times, and two overlays gray the strip
 * outside the handles. Times in milliseconds map linearly onto pixel positions from 0 to
 * mHandleGap. Public setters and the touch, D-pad and focus handlers only change times, positions
 * and the bit masks mChangeTimeToPos and mUpdateTimeText, then request a layout. onLayout then
 * converts flagged times to positions, clamps positions, places the children, and finally
 * refreshes labels and calls the listener. A long press on a side handle zooms the range to at
 * most LONG_PRESS_DURATION around that handle until endLongPress restores the saved range.
 */
package com.drataza.trimapp.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drataza.trimapp.R;
import com.drataza.trimapp.Trim;

import java.util.Formatter;
import java.util.Locale;

/**
 * Registers itself as the touch listener of all three handles and as the key and focus listener of
 * the two side handles, so input events arrive here with the handle view as the source, told apart
 * by view id.
 */
public class DoubleSeekBar extends ViewGroup implements View.OnTouchListener,
        View.OnKeyListener, View.OnFocusChangeListener {
    /**
     * Handle ids are distinct bits so they can be ORed into the mChangeTimeToPos and
     * mUpdateTimeText masks; HANDLE_ID_NONE means no handle is pressed.
     */
    public static final int HANDLE_ID_NONE = 0;
    public static final int HANDLE_ID_LEFT = 1;
    public static final int HANDLE_ID_RIGHT = 2;
    public static final int HANDLE_ID_USER = 4;

    /**
     * NORMAL and PROGRESS show the user handle, while DISABLE hides it with GONE so layoutHandles
     * skips it. PROGRESS also routes user-handle drags to onProgressChanged instead of
     * onHandleChanged.
     */
    public static final int USER_HANDLE_NORMAL = 1;
    public static final int USER_HANDLE_PROGRESS = 2;
    public static final int USER_HANDLE_DISABLE = 3;

    /**
     * startLongPress and endLongPress pass mPressedHandle, a handle id, as the argument of
     * onLongPressed and onLongReleased. onHandleChanged and onProgressChanged are called from
     * onLayout, after positions are final.
     */
    public interface OnDoubleSeekBarListener {
        public void onProgressChanged(int timeMillis, boolean fromUser);
        public void onHandleChanged(int id, int timeMillis, boolean fromUser);
        public void onLongPressed(int startTimeMillis);
        public void onLongReleased(int startTimeMillis);
        public void onStartTrackingTouch();
        public void onStopTrackingTouch();
    }

    public static final String TAG = "TrimApp_DSB";
    public static final boolean LOG_VIEW = false;

    /**
     * Upper bound in milliseconds of the zoomed range used during a long press; startLongPress
     * shrinks it further to the full range or to the span between the side handles, whichever is
     * shorter.
     */
    public static final int LONG_PRESS_DURATION = 2 * 1000;

    private final Context mContext;

    //UI configuration from resource file
    private int HANDLE_HEIGHT;
    /**
     * These sizes are read with getInteger in setupViewUIAttrs, so they are plain pixel counts
     * with no density scaling, and they stay 0 when no attributes are given.
     */
    private int HANDLE_MARGIN_T;
    private int HANDLE_PADDING;
    private int HANDLE_PADDING_SPACE;
    private int HANDLE_USER_HEIGHT;
    private int HANDLE_USER_MARGIN_T;
    private int HANDLE_USER_WIDTH;
    private int HANDLE_WIDTH;
    private int IMAGE_CONTAINER_HEIGHT;
    private int IMAGE_CONTAINER_MARGIN_L;
    private int IMAGE_CONTAINER_MARGIN_R;
    private int IMAGE_CONTAINER_MARGIN_T;
    private int IMAGE_CONTAINER_PADDING;
    private int IMAGE_HEIGHT;
    private int IMAGE_WIDTH;
    private int TIME_HEIGHT;
    private int TIME_WIDTH;
    private int TIME_MARGIN_LR;
    private int TIME_MARGIN_T;
    /**
     * Public because onMeasure uses it as the fixed measured height of the whole bar.
     */
    public int LAYOUT_HEIGHT;

    //for debug only
    private int LAYOUT_HANDLE_LEFT_X = 0;
    /**
     * Pixel x of the origin that each handle's position is added to; recomputed in every
     * layoutHandles call.
     */
    private int LAYOUT_HANDLE_RIGHT_X = 0;
    private int LAYOUT_HANDLE_USER_X = 0;

    //Image container for GrayScale ClipDrawable
    private LinearLayout mLinearLayout;

    //Text view for Left/Right current time
    private TextView mTvLeftTime;
    private TextView mTvRightTime;

    //Frame for GrayScale ClipDrawable
    private FrameLayout mLeftFrameLayout;
    private FrameLayout mRightFrameLayout;
    private FrameLayout mBackFrameLayout;

    //GrayScale resource
    private Bitmap grayThumbContainer;
    private BitmapDrawable grayThumbDrawable;

    //Handles
    private ImageView mIvLeftHandle;
    private ImageView mIvRightHandle;
    private ImageView mIvUserHandle;

    /**
     * Empty space before and after the thumbnails, margin plus inner padding on each side; used to
     * place the handle origins and to size mHandleGap.
     */
    private int IMAGE_CONTAINER_EMPTY_L;
    private int IMAGE_CONTAINER_EMPTY_R;
    private int HANDLE_WIDTH_HALF; //left handle width/2
    private int HANDLE_LEFT_X; //left handle array X position
    private int HANDLE_RIGHT_X; //right handle array X position
    private int HANDLE_USER_WIDTH_HALF;

    //Input variables
    private int mStartTime;
    /**
     * Together with mStartTime, the range in milliseconds that spans positions 0 to mHandleGap;
     * during a long press both hold the zoomed range.
     */
    private int mEndTime;
    private boolean mSideHandleEnabled;
    /**
     * Pixel span of handle positions, recomputed in each layoutHandles call; every time and
     * position conversion divides by it.
     */
    private int mHandleGap;

    //Internal variable
    private boolean mInLongPress;
    /**
     * Range and the unpressed handle's pixel position saved by startLongPress and put back by
     * endLongPress; the public getters clip to the saved range while mInLongPress is set.
     */
    private int mSaveStartTime;
    private int mSaveEndTime;
    private int mSaveUnhandlePos;
    /**
     * Handle currently driven by touch, focus or key input; ACTION_DOWN refuses a new touch while
     * this is not NONE.
     */
    private int mPressedHandle;
    
    /**
     * Positions are pixel offsets from each handle's origin; after clamping, side positions stay
     * within 0 to mHandleGap, and the matching times are in milliseconds.
     */
    private int mLeftPos;
    private int mRightPos;
    private int mUserPos;
    private int mLeftTime;
    private int mRightTime;
    private int mUserTime;
    /**
     * Bits of handles whose time must be turned into a position at the next layout; layoutHandles
     * clears each bit after converting it.
     */
    private int mChangeTimeToPos;
    /**
     * Bits of handles whose label and listener callback must be refreshed at the next layout;
     * onLayout resets it to 0 afterwards.
     */
    private int mUpdateTimeText;
    /**
     * Set by restoreHandleState so the next left-label refresh reports the left time to the
     * listener even when no handle is pressed.
     */
    private boolean mRestoreCurrentTime;

    //Long Click variables
    private boolean mHasPerformedLongPress;
    /**
     * Extra 500 ms added to the system long-press timeout before CheckForLongPress runs.
     */
    private final int LONGPRESS_DELAY_OFFSET = 500;
    private CheckForLongPress mPendingCheckForLongPress;
    /**
     * Length of the zoomed range set by startLongPress; getPosToTimeMillis uses it instead of
     * mEndTime - mStartTime while long pressing.
     */
    private int mLongDuration;
    
    /**
     * A single handle id, compared with ==, whose label is refreshed at every layout that
     * refreshes any text, even when its bit is absent from the mask.
     */
    private int mUpdateTimeField = 0;

    /**
     * Shared buffer behind mFormatter; stringForTime clears it before each format.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    
    private int mUserHandleMode;

    private OnDoubleSeekBarListener mListener;

    // Gray scale overlay state
    private Boolean mInitGrayScale = false;
    /**
     * Number of dispatchDraw passes that still repaint the gray copy; updateGrayScale sets it to 5
     * and each repaint lowers it by one.
     */
    private int mGrayScaleRepaintFrames = 0;

    /**
     * Canvas on the gray bitmap and a paint with saturation 0; both are created in layoutGrayScale
     * and used only by dispatchDraw.
     */
    private Canvas mCanvas = null;
    private Paint mPaint = null;

    public DoubleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sizes are read first, then children are created and the state is reset; with null attributes
     * every size stays 0.
     */
    public DoubleSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;

        setupViewUIAttrs(attrs);
        initDoubleSeekBar();
    }

    /**
     * Thumbnails added here are placed by layoutLinearHorizontal, one IMAGE_WIDTH slot each from
     * the left padding, not by the LinearLayout's own measuring.
     */
    public void addImageViewToLinear(View iv) {
        mLinearLayout.addView(iv);
    }

    public void clearAllImageViewFromLinear() {
        mLinearLayout.removeAllViews();
    }

    /**
     * Public entry to endLongPress, which does nothing unless a long press is active.
     */
    public void clearLongPress(boolean over) {
        endLongPress(over);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Repaints the gray copy from the strip's drawing cache for as many frames as
        // updateGrayScale() requested, one per dispatch, once layoutGrayScale has made the copy. It
        // runs before the children draw, so the overlays show the current thumbnails.
        if (mGrayScaleRepaintFrames > 0 && mInitGrayScale) {
            // The cache exists because setupUIComponents enabled the drawing cache on the strip.
            // Drawing it through mPaint, whose colour filter has saturation 0, turns the copy gray
            // inside the clip rectangle set in layoutGrayScale.
            Bitmap thumbFrameCache = mLinearLayout.getDrawingCache();
            mCanvas.drawBitmap(thumbFrameCache, 0, 0, mPaint);
            mGrayScaleRepaintFrames--;
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // ClipDrawable levels run from 0 to 10000. The left overlay shows the share of strip width
        // left of the left handle's centre. Example: centre 150 px into a 600 px strip gives level
        // 2500, so the left quarter is gray. The levels are set once layoutGrayScale has made the
        // overlays.
        if (mInitGrayScale && child.getId() == R.id.left_frame) {
            int level = (mIvLeftHandle.getLeft() + HANDLE_WIDTH_HALF - mLinearLayout.getLeft())
                    * 10000 / mLinearLayout.getWidth();
            mLeftFrameLayout.getBackground().setLevel(level);
        } else if (mInitGrayScale && child.getId() == R.id.right_frame) {
            // Mirror of the left case, measured from the strip's right edge. Example: a 600 px
            // strip with the right handle centre 450 px in gives (600 - 450) * 10000 / 600 = 2500,
            // so the right quarter is gray.
            int level = (mLinearLayout.getRight() - (mIvRightHandle.getLeft() + HANDLE_WIDTH_HALF))
                    * 10000 / mLinearLayout.getWidth();
            mRightFrameLayout.getBackground().setLevel(level);
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    /**
     * Counts whole thumbnails that fit in the given width after the side margins, rounding down.
     * Example: width 720, margins 20 and 20 and IMAGE_WIDTH 68 give 680 / 68 = 10.
     */
    public int getDisplayedNumberOfImages(int width) {
        return (width -
                (IMAGE_CONTAINER_MARGIN_L + IMAGE_CONTAINER_MARGIN_R)) / IMAGE_WIDTH;
    }

    /**
     * Length of the current range; during a long press it is clipped to the range saved when the
     * press began.
     */
    public int getDuration() {
        int left = mStartTime;
        int right = mEndTime;
        if (mInLongPress && left < mSaveStartTime) left = mSaveStartTime;
        if (mInLongPress && right > mSaveEndTime) right = mSaveEndTime;
        return (right - left);
    }

    /**
     * Example: with a saved end of 10000 and a zoomed end of 11000 during a long press this
     * returns 10000; outside a long press mEndTime is returned as is.
     */
    public int getEndTime() {
        return ( (mInLongPress && mEndTime > mSaveEndTime) ? mSaveEndTime : mEndTime );
    }

    public int getImageHeight() {
        return IMAGE_HEIGHT;
    }

    public int getImageWidth() {
        return IMAGE_WIDTH;
    }
    
    /**
     * Linear map from pixel to time, rounded to the nearest millisecond; the long cast keeps pos
     * times duration from overflowing int. Example: pos 100, gap 400 and range 0 to 20000 give
     * 5000. The result is capped at mEndTime but not floored at mStartTime. While long pressing,
     * mLongDuration equals mEndTime - mStartTime as set by startLongPress.
     */
    public int getPosToTimeMillis(int pos) {
        int duringTime = mInLongPress ? mLongDuration : (mEndTime - mStartTime);
        duringTime = ((int) ((float) ((long) pos * duringTime) / mHandleGap + 0.5f)) + mStartTime;
        if (duringTime > mEndTime) duringTime = mEndTime;
        return duringTime;
    }

    /**
     * Returns 0 for HANDLE_ID_NONE or any unknown id.
     */
    public int getPosition(int id) {
        int position = 0;
        switch (id) {
            case HANDLE_ID_USER:
                position = mUserPos;
                break;
            case HANDLE_ID_LEFT:
                position = mLeftPos;
                break;
            case HANDLE_ID_RIGHT:
                position = mRightPos;
                break;
            default:
                break;
        }
        return position;
    }

    public int getStartTime() {
        return ( (mInLongPress && mStartTime < mSaveStartTime) ? mSaveStartTime : mStartTime );
    }
    
    /**
     * Unknown ids give 0, and results above mEndTime are capped; during a long press that cap is
     * the zoomed end.
     */
    public int getTimeMillis(int id) {
        int time = 0;
        switch (id) {
            case HANDLE_ID_USER:
                time = mUserTime;
                break;
            case HANDLE_ID_LEFT:
                time = mLeftTime;
                break;
            case HANDLE_ID_RIGHT:
                time = mRightTime;
                break;
            default:
                break;
        }
        if (time > mEndTime) time = mEndTime;
        return time;
    }

    /**
     * Resets handle state without touching mStartTime. Right position and time start at
     * Integer.MAX_VALUE, so the first layout clamps the right handle to mHandleGap and
     * getTimeMillis caps its time at mEndTime. Children are created only where still null, so a
     * repeat call adds none. setUserHandleMode runs after setupUIComponents because it needs
     * mIvUserHandle.
     */
    public void initDoubleSeekBar() {
        mEndTime = 0;
        mInLongPress = false;
        mPressedHandle = HANDLE_ID_NONE;
        mSideHandleEnabled = true;

        mLeftPos = 0;
        mRightPos = Integer.MAX_VALUE;
        mUserPos = 0;
        mLeftTime = 0;
        mRightTime = Integer.MAX_VALUE;
        mUserTime = 0;
        mChangeTimeToPos = 0;
        mUpdateTimeText = 0;
        mRestoreCurrentTime = false;

        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

        mTouchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
        setupUIComponents();
        setUserHandleMode(USER_HANDLE_NORMAL);
        updateGrayScale();
    }

    public boolean isLongPressing() {
        return mInLongPress;
    }

    /**
     * Clamps the time into the current range before storing it. With isJustOne true, every handle
     * is repositioned from its stored time and every label is refreshed; otherwise only the user
     * handle's bits are added. The conversion happens in the requested layout.
     */
    public void moveUserHandleTo(int timeMillis, boolean isJustOne) {
        if (timeMillis < mStartTime) {
            timeMillis = mStartTime;
        } else if (timeMillis > mEndTime) {
            timeMillis = mEndTime;
        }
        mUserTime = timeMillis;
        if (isJustOne == true) {
            mChangeTimeToPos = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
            mUpdateTimeText = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
        } else {
            mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_USER);
            mChangeTimeToPos = (mChangeTimeToPos | HANDLE_ID_USER);
        }
        requestLayout();
    }

    /**
     * Restores the saved range and leaves mInLongPress false. For an id other than the side
     * handles it returns right after that, with no layout and no callback.
     */
    private void endLongPress(boolean update) {
        
        if (mInLongPress == false) return;

        // Read before the range is restored, because getTimeMillis caps at mEndTime, which still
        // holds the zoomed end here.
        int pressedTime = getTimeMillis(mPressedHandle);
        mStartTime = mSaveStartTime;
        mEndTime = mSaveEndTime;
        mInLongPress = false;
        switch (mPressedHandle) {
            case HANDLE_ID_LEFT:
                // The unpressed handle was pushed to the far edge during the zoom. Its saved pixel
                // comes back and its time is recomputed under the full range, since mInLongPress
                // is already false. The pressed handle keeps its time and is flagged for
                // conversion, so it lands at its real place.
                mRightPos = mSaveUnhandlePos;
                mRightTime = getPosToTimeMillis(mRightPos);
                mLeftTime = pressedTime;
                mChangeTimeToPos = (mChangeTimeToPos | HANDLE_ID_LEFT);
                break;
            case HANDLE_ID_RIGHT:
                mLeftPos = mSaveUnhandlePos;
                mLeftTime = getPosToTimeMillis(mLeftPos);
                mRightTime = pressedTime;
                mChangeTimeToPos = (mChangeTimeToPos | HANDLE_ID_RIGHT);
                break;
            default:
                return;
        }
        setUserHandleMode(USER_HANDLE_NORMAL);
        if (mListener != null) {
            mListener.onLongReleased(mPressedHandle);
        }
        mUpdateTimeText = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
        updateGrayScale();
        requestLayout();
    }

    /**
     * Keeps at least (2 * HANDLE_PADDING) + HANDLE_PADDING_SPACE pixels between the side
     * positions; given the placement in layoutHandles, that leaves HANDLE_PADDING_SPACE pixels
     * between the two handle images. Example: padding 10 and space 20 give 40, so with the right
     * handle at 300 the left one stops at 260. The user position stays between the side positions.
     */
    private int getValidPosition(int id, int position) {
        int width = (HANDLE_PADDING * 2) + HANDLE_PADDING_SPACE;
        switch (id) {
            case HANDLE_ID_LEFT: {
                int right = getPosition(HANDLE_ID_RIGHT);
                if (position < 0) {
                    position = 0;
                } else if (position > (right - width)) {
                    position = right - width;
                }
                break;
            }
            case HANDLE_ID_RIGHT: {
                int start = getPosition(HANDLE_ID_LEFT);
                if (position > mHandleGap) {
                    position = mHandleGap;
                } else if (position < (start + width)) {
                    position = start + width;
                }
                break;
            }
            case HANDLE_ID_USER: {
                int start = getPosition(HANDLE_ID_LEFT);
                int right = getPosition(HANDLE_ID_RIGHT);
                if (position < start) {
                    position = start;
                } else if (position > right) {
                    position = right;
                }
                break;
            }
            default:
                break;
        }
        return position;
    }

    /**
     * Builds the gray overlays once the strip has a drawing cache; a null cache leaves
     * mInitGrayScale false, so the next layoutHandles tries again.
     */
    private void layoutGrayScale(int l, int r) {
        Bitmap cache = mLinearLayout.getDrawingCache();
        if (cache == null) {
            Log.e(TAG, "thumbFrameCache is NULL");
            mInitGrayScale = false;
            return;
        }
        // Create the grayscale version
        grayThumbContainer = Bitmap.createBitmap(cache);
        // The new bitmap starts with the cache's colours and turns gray only when dispatchDraw
        // repaints it through mPaint, which happens while mGrayScaleRepaintFrames is above 0.
        mCanvas = new Canvas(grayThumbContainer);
        mPaint = new Paint();
        // Create a paint object with 0 saturation (black and white)
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        mPaint.setColorFilter(f);
        grayThumbDrawable = new BitmapDrawable(mContext.getResources(), grayThumbContainer);
        // Both clip drawables wrap the same bitmap; drawChild sets each one's level, the left one
        // keeping the part from the left edge and the right one the part from the right edge.
        ClipDrawable clipLeft = new ClipDrawable(grayThumbDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
        ClipDrawable clipRight = new ClipDrawable(grayThumbDrawable, Gravity.RIGHT, ClipDrawable.HORIZONTAL);
        mLeftFrameLayout.setBackground(clipLeft);
        mRightFrameLayout.setBackground(clipRight);
        // Tablet builds inset the repaint area by 1 dp on every side. Otherwise repaints cover
        // only the band where thumbnails are drawn: the offset matches the vertical centring in
        // layoutLinearHorizontal, e.g. heights 60 and 50 give rows 5 to 55.
        if ((Trim.CURRENT_MODEL_TYPE & Trim.GUI_BASE_TABLET) != 0) {
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    1, mContext.getResources().getDisplayMetrics());
            Rect clipRect = new Rect(offset, offset, cache.getWidth() - offset, cache.getHeight() - offset);
            mCanvas.clipRect(clipRect);
        } else {
            int offset = (IMAGE_CONTAINER_HEIGHT - IMAGE_HEIGHT) / 2;
            Rect clipRect = new Rect(0, offset, cache.getWidth(), cache.getHeight() - offset);
            mCanvas.clipRect(clipRect);
        }
        mInitGrayScale = true;
    }

    private void layoutHandles(int l, int t, int r, int b) {
        // Snapshot taken before the bits are cleared, so later steps know which handles just got
        // their position from their time and must not have that time recomputed from the rounded
        // pixel.
        int updateTimeToPos = mChangeTimeToPos;
        // With HANDLE_LEFT_X and HANDLE_RIGHT_X as set in setupViewUIAttrs, this reduces to (r -
        // l) - IMAGE_CONTAINER_EMPTY_L - IMAGE_CONTAINER_EMPTY_R, the inner width of the thumbnail
        // strip. Example: width 720 with 24 px of margin plus padding per side gives 672.
        mHandleGap = (r - HANDLE_RIGHT_X + HANDLE_PADDING)
                - (l + HANDLE_LEFT_X + HANDLE_WIDTH - HANDLE_PADDING);

        if ((mChangeTimeToPos & HANDLE_ID_LEFT) == HANDLE_ID_LEFT) {
            // Time to position is scaled against the range from mStartTime to mEndTime, the
            // inverse of getPosToTimeMillis. Example: time 5000, gap 400, start 0, end 20000 gives
            // pos 100. Each bit is cleared by XOR only after it was found set, so XOR always
            // clears it.
            mLeftPos = (int) ((float) ((long) (mLeftTime - mStartTime) * mHandleGap)
                    / (mEndTime - mStartTime) + 0.5f);
            mChangeTimeToPos ^= HANDLE_ID_LEFT;
        }

        if ((mChangeTimeToPos & HANDLE_ID_RIGHT) == HANDLE_ID_RIGHT) {
            // With no end time set, the right handle goes to the far end instead of being scaled
            // against the range.
            if (mEndTime == 0) {
                mRightPos = mHandleGap;
            } else {
                mRightPos = (int) ((float) ((long) (mRightTime - mStartTime) * mHandleGap)
                        / (mEndTime - mStartTime) + 0.5f);
            }
            mChangeTimeToPos ^= HANDLE_ID_RIGHT;
        }

        if ((mChangeTimeToPos & HANDLE_ID_USER) == HANDLE_ID_USER) {
            mUserPos = (int) ((float) ((long) (mUserTime - mStartTime) * mHandleGap)
                    / (mEndTime - mStartTime) + 0.5f);
            mChangeTimeToPos ^= HANDLE_ID_USER;
        }

        LAYOUT_HANDLE_LEFT_X = HANDLE_LEFT_X + l;
        mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);
        
        if ((updateTimeToPos & HANDLE_ID_LEFT) != HANDLE_ID_LEFT) {
            mLeftTime = getPosToTimeMillis(mLeftPos);
        }

        // At position 0 the left handle's right edge sits HANDLE_PADDING pixels inside the strip's
        // inner start, so the handle image lies to the left of its position.
        int ll = LAYOUT_HANDLE_LEFT_X + mLeftPos;
        int tl = t + HANDLE_MARGIN_T;
        int lr = ll + HANDLE_WIDTH;
        int blr = tl + HANDLE_HEIGHT;
        mIvLeftHandle.layout(ll, tl, lr, blr);

        LAYOUT_HANDLE_RIGHT_X = r - HANDLE_RIGHT_X;
        mRightPos = getValidPosition(HANDLE_ID_RIGHT, mRightPos);
        if ((updateTimeToPos & HANDLE_ID_RIGHT) != HANDLE_ID_RIGHT) {
            mRightTime = getPosToTimeMillis(mRightPos);
        }

        // The right handle is placed from the right: at position mHandleGap its left edge sits
        // HANDLE_PADDING pixels inside the strip's inner end, and it moves left by the distance to
        // mHandleGap.
        int rr = LAYOUT_HANDLE_RIGHT_X - (mHandleGap - mRightPos);
        int tr = t + HANDLE_MARGIN_T;
        int rl = rr + HANDLE_WIDTH;
        int brl = tr + HANDLE_HEIGHT;
        mIvRightHandle.layout(rr, tr, rl, brl);

        // USER
        if (mUserHandleMode != USER_HANDLE_DISABLE) {
            int oldUserPos = mUserPos;
            // The origin is the strip's inner start minus half the user handle width, so the
            // handle's centre sits at mUserPos.
            LAYOUT_HANDLE_USER_X = l + IMAGE_CONTAINER_EMPTY_L - HANDLE_USER_WIDTH_HALF;
            mUserPos = getValidPosition(HANDLE_ID_USER, mUserPos);
            if ((updateTimeToPos & HANDLE_ID_USER) != HANDLE_ID_USER) {
                mUserTime = getPosToTimeMillis(mUserPos);
            }
            int lu = LAYOUT_HANDLE_USER_X + mUserPos;
            int tu = t + HANDLE_USER_MARGIN_T;
            int ru = lu + HANDLE_USER_WIDTH;
            int bu = tu + HANDLE_USER_HEIGHT;
            mIvUserHandle.layout(lu, tu, ru, bu);
            // Clamping may have moved the user handle, for example after a side handle passed it,
            // so its label is refreshed to match.
            if (oldUserPos != mUserPos) mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_USER);
        }

        // The gray copy is taken after all children are placed. onLayout with changed set,
        // refreshDisplay and startLongPress clear mInitGrayScale so that it is rebuilt here.
        if (mInitGrayScale == false)
        layoutGrayScale(l, r);
    }

    private void layoutImageContainer(int l, int t, int r, int b) {
        // The strip and the three overlay frames get one rectangle, so the clip levels computed in
        // drawChild line up with the thumbnails.
        int ll = l + IMAGE_CONTAINER_MARGIN_L;
        int tl = t + IMAGE_CONTAINER_MARGIN_T;
        int rl = r - IMAGE_CONTAINER_MARGIN_R;
        int brl = tl + IMAGE_CONTAINER_HEIGHT;
        // setup image container for gray scale frame layout
        mLinearLayout.layout(ll, tl, rl, brl);
        // Runs after the strip's own layout, so the manual thumbnail placement replaces whatever
        // the LinearLayout computed.
        layoutLinearHorizontal(tl, brl);
        // setup frame layer
        mBackFrameLayout.layout(ll, tl, rl, brl);
        mLeftFrameLayout.layout(ll, tl, rl, brl);
        mRightFrameLayout.layout(ll, tl, rl, brl);
    }

    /**
     * Only the height from t and b is used. Children are placed in the strip's own coordinates,
     * side by side from IMAGE_CONTAINER_PADDING and centred vertically; height 60 and IMAGE_HEIGHT
     * 50 place each thumbnail from y 5 to 55. GONE children take no slot.
     */
    private void layoutLinearHorizontal(int t, int b) {
        int l = IMAGE_CONTAINER_PADDING;
        int ct = 0;
        int h = b - t;

        int count = mLinearLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = mLinearLayout.getChildAt(i);
            if (child == null) {
                ct = 0;
                l += ct;
            } else if (child.getVisibility() != View.GONE) {
                child.layout(l, (h - IMAGE_HEIGHT) / 2, l + IMAGE_WIDTH,
                        ((h - IMAGE_HEIGHT) / 2) + IMAGE_HEIGHT);
                l += IMAGE_WIDTH;
            }
        }
    }

    private void layoutTimeText(int l, int t, int r, int b) {
        int ll = l + TIME_MARGIN_LR;
        // measure(0, 0) passes UNSPECIFIED for both sides, so the width is the label's natural
        // text width. The left label is anchored at the left margin and the right one is
        // right-aligned at r - TIME_MARGIN_LR, both TIME_HEIGHT tall.
        mTvLeftTime.measure(0, 0);
        int rl = ll + mTvLeftTime.getMeasuredWidth();
        int tl = t + TIME_MARGIN_T;
        int brl = tl + TIME_HEIGHT;
        mTvLeftTime.layout(ll, tl, rl, brl);

        rl = r - TIME_MARGIN_LR;
        mTvRightTime.measure(0, 0);
        ll = rl - mTvRightTime.getMeasuredWidth();
        tl = t + TIME_MARGIN_T;
        brl = tl + TIME_HEIGHT;
        mTvRightTime.layout(ll, tl, rl, brl);
    }

    /**
     * mLastMotionX stores a handle position in pixels, not a raw touch x, so the long-press cancel
     * check measures how far the handle moved.
     */
    private int mTouchSlop = 0;
    private float mLastMotionX = 0; // for long click
    private float mLastMotionY = 0; // for long click

    /**
     * Used in PROGRESS mode: marks the user handle as pressed so updateTimeTextAndSendListener
     * reports drags with onProgressChanged.
     */
    private void onStartTrackingTouch() {
        mPressedHandle = HANDLE_ID_USER;
        if (mListener != null) {
            mListener.onStartTrackingTouch();
        }
    }

    private void onStopTrackingTouch() {
        mPressedHandle = HANDLE_ID_NONE;
        if (mListener != null) {
            mListener.onStopTrackingTouch();
        }
    }

    /**
     * One runnable is reused so that removeLongPressCallback can cancel it. The delay is the
     * system long-press timeout plus delayOffset; a 500 ms timeout with the 500 ms offset fires
     * after 1000 ms.
     */
    private void postCheckForLongClick(int delayOffset) {
        mHasPerformedLongPress = false;

        if (mPendingCheckForLongPress == null) {
             mPendingCheckForLongPress = new CheckForLongPress();
        }
        mLongPressHandler.postDelayed(mPendingCheckForLongPress,
        ViewConfiguration.getLongPressTimeout() + delayOffset);
    }

    private void removeLongPressCallback() {
        if (mPendingCheckForLongPress != null) {
            mLongPressHandler.removeCallbacks(mPendingCheckForLongPress);
        }
    }

    /**
     * Children are created only when null. They are added in a fixed order that is also their
     * drawing order: strip, labels, gray overlays, back frame, user handle, and then the side
     * handles on top.
     */
    private void setupUIComponents() {
        boolean isTFT_LCD = Trim.isTFT_LCD_Device();
        if (mLinearLayout == null) {
            mLinearLayout = new LinearLayout(mContext);
            mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            mLinearLayout.setBackgroundColor(Color.BLACK);
            mLinearLayout.removeAllViews();
            mLinearLayout.setDrawingCacheEnabled(true);
            mLinearLayout.setId(R.id.thumb_frame);
            addView(mLinearLayout);
        }
        
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        if (mTvLeftTime == null) {
            mTvLeftTime = (TextView) inflater.inflate(R.layout.view_duration,
                    null );
            if (isTFT_LCD == true) {
                // TFT LCD devices get white labels; others take their colours from resources.
                mTvLeftTime.setTextColor(Color.parseColor("#FFFFFF"));
            } else  {
                mTvLeftTime.setTextColor(getResources().getColor(R.color.left_time_color));
            }
            mTvLeftTime.setGravity(Gravity.LEFT);
            addView(mTvLeftTime);
        }

        if (mTvRightTime == null) {
            mTvRightTime = (TextView) inflater.inflate(R.layout.view_duration,
                    null );
            if (isTFT_LCD == true) {
                mTvRightTime.setTextColor(Color.parseColor("#FFFFFF"));
            } else  {
                mTvRightTime.setTextColor(getResources().getColor(R.color.right_time_color));
            }
            mTvRightTime.setGravity(Gravity.RIGHT);
            addView(mTvRightTime);
        }

        if (mLeftFrameLayout == null) {
            mLeftFrameLayout = new FrameLayout(mContext);
            mLeftFrameLayout.setId(R.id.left_frame);
            addView(mLeftFrameLayout);
        }

        if (mRightFrameLayout == null) {
            mRightFrameLayout = new FrameLayout(mContext);
            mRightFrameLayout.setId(R.id.right_frame);
            addView(mRightFrameLayout);
        }

        if (mBackFrameLayout == null) {
            mBackFrameLayout = new FrameLayout(mContext);
            mBackFrameLayout.setBackgroundResource(R.drawable.back_fram_drawable);
            addView(mBackFrameLayout);
        }
        
        if (mIvUserHandle == null) {
            mIvUserHandle = new ImageView(mContext);
            mIvUserHandle.setId(R.id.user_handle);
            mIvUserHandle.setImageResource(R.drawable.trimming_handle_user);
            mIvUserHandle.setScaleType(ImageView.ScaleType.FIT_XY);
            mIvUserHandle.setOnTouchListener(this);
            mIvUserHandle.setContentDescription(getResources().getString(R.string.message_play_bar));
            addView(mIvUserHandle);
        }

        // Side handles are focusable and have key and focus listeners, so a D-pad can select, move
        // and long-press them; the user handle responds to touch only.
        if (mIvLeftHandle == null) {
            mIvLeftHandle = new ImageView(mContext);
            mIvLeftHandle.setId(R.id.left_handle);
            mIvLeftHandle.setImageResource(R.drawable.handle_left_selector);
            mIvLeftHandle.setScaleType(ImageView.ScaleType.FIT_XY);
            mIvLeftHandle.setOnTouchListener(this);
            mIvLeftHandle.setOnKeyListener(this);
            mIvLeftHandle.setOnFocusChangeListener(this);
            mIvLeftHandle.setFocusable(true);
            mIvLeftHandle.setContentDescription(stringForHandleDescription(0));
            addView(mIvLeftHandle);
        }

        if (mIvRightHandle == null) {
            mIvRightHandle = new ImageView(mContext);
            mIvRightHandle.setId(R.id.right_handle);
            mIvRightHandle.setImageResource(R.drawable.handle_right_selector);
            mIvRightHandle.setScaleType(ImageView.ScaleType.FIT_XY);
            mIvRightHandle.setOnTouchListener(this);
            mIvRightHandle.setOnKeyListener(this);
            mIvRightHandle.setOnFocusChangeListener(this);
            mIvRightHandle.setFocusable(true);
            mIvRightHandle.setContentDescription(stringForHandleDescription(0));
            addView(mIvRightHandle);
        }
    }

    private void setupViewUIAttrs(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = mContext.obtainStyledAttributes(attrs,
                    R.styleable.DoubleSeekbarStyleable);
            HANDLE_HEIGHT = a.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_HEIGHT, 0);
            HANDLE_MARGIN_T = a.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_MARGIN_T, 0);
            HANDLE_PADDING = a.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_PADDING, 0);
            HANDLE_PADDING_SPACE = a
                    .getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_PADDING_SPACE, 0);
            HANDLE_USER_HEIGHT = a.getInteger(
                    R.styleable.DoubleSeekbarStyleable_HANDLE_USER_HEIGHT, 0);
            HANDLE_USER_MARGIN_T = a.getInteger(
                    R.styleable.DoubleSeekbarStyleable_HANDLE_USER_MARGIN_T, 0);
            HANDLE_USER_WIDTH = a
                    .getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_USER_WIDTH, 0);
            HANDLE_WIDTH = a.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_WIDTH, 0);
            IMAGE_CONTAINER_HEIGHT = a
                    .getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_HEIGHT, 0);
            IMAGE_CONTAINER_MARGIN_L = a.getInteger(
                    R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_L, 0);
            IMAGE_CONTAINER_MARGIN_R = a.getInteger(
                    R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_R, 0);
            IMAGE_CONTAINER_MARGIN_T = a.getInteger(
                    R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_T, 0);
            IMAGE_CONTAINER_PADDING = a.getInteger(
                    R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_PADDING, 0);
            IMAGE_HEIGHT = a.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_HEIGHT, 0);
            IMAGE_WIDTH = a.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_WIDTH, 0);
            TIME_HEIGHT = a.getInteger(R.styleable.DoubleSeekbarStyleable_TIME_HEIGHT, 0);
            TIME_WIDTH = a.getInteger(R.styleable.DoubleSeekbarStyleable_TIME_WIDTH, 0);
            TIME_MARGIN_LR = a.getInteger(R.styleable.DoubleSeekbarStyleable_TIME_MARGIN_LR, 0);
            TIME_MARGIN_T = a.getInteger(R.styleable.DoubleSeekbarStyleable_TIME_MARGIN_T, 0);
            LAYOUT_HEIGHT = a.getInteger(R.styleable.DoubleSeekbarStyleable_LAYOUT_HEIGHT, 0);
            // All derived sizes are computed once here; with null attributes they stay 0.
            IMAGE_CONTAINER_EMPTY_L = IMAGE_CONTAINER_MARGIN_L + IMAGE_CONTAINER_PADDING;
            IMAGE_CONTAINER_EMPTY_R = IMAGE_CONTAINER_MARGIN_R + IMAGE_CONTAINER_PADDING;
            HANDLE_WIDTH_HALF = HANDLE_WIDTH / 2;
            //Model X = Left_container + Left_padding - current_handle_width
            HANDLE_LEFT_X = IMAGE_CONTAINER_EMPTY_L - HANDLE_WIDTH + HANDLE_PADDING;
            //Model X = Right_container + Right_padding - no_handle_width
            HANDLE_RIGHT_X = IMAGE_CONTAINER_EMPTY_R + HANDLE_PADDING;
            HANDLE_USER_WIDTH_HALF = HANDLE_USER_WIDTH / 2;
            a.recycle();
        }
    }

    /**
     * Created without a Looper argument, so it posts to the looper of the thread that constructs
     * the view.
     */
    private final Handler mLongPressHandler = new Handler();

    /**
     * performLongClick here always returns true, so the flag is set whenever the runnable runs;
     * after that, ACTION_MOVE and ACTION_UP no longer cancel it.
     */
    private class CheckForLongPress implements Runnable {
        public void run() {
            if (performLongClick()) {
                mHasPerformedLongPress = true;
            }
        }
    }

    /**
     * Zooms the range around the pressed side handle. mLongDuration becomes the smallest of
     * LONG_PRESS_DURATION, the full range and the span between the side handles.
     */
    private void startLongPress() {
        mSaveStartTime = mStartTime;
        mSaveEndTime = mEndTime;
        mLongDuration = LONG_PRESS_DURATION;
        int handlePos = 0;
        int offset = 0;

        if (mEndTime - mStartTime < mLongDuration) {
            mLongDuration = mEndTime - mStartTime;
        }
        if (mRightTime - mLeftTime < mLongDuration) {
            mLongDuration = mRightTime - mLeftTime;
        }

        handlePos = getPosition(mPressedHandle);
        switch (mPressedHandle) {
            case HANDLE_ID_LEFT:
                // The new start is chosen so the pressed handle keeps both its pixel and its time.
                // Example: gap 400, duration 2000 and a left handle at pixel 100 with time 6000
                // give offset 500 and range 5500 to 7500, and pixel 100 maps back to 6000.
                offset = (int) ((float) ((long) handlePos * mLongDuration) / mHandleGap + 0.5f);
                mStartTime = getTimeMillis(HANDLE_ID_LEFT) - offset;
                mEndTime = mStartTime + mLongDuration;
                mSaveUnhandlePos = getPosition(HANDLE_ID_RIGHT);
                // The other handle is pushed to the far edge of the zoomed bar, and its pixel is
                // saved for endLongPress.
                mRightPos = mHandleGap;
                requestLayout();
                break;
            case HANDLE_ID_RIGHT:
                offset = (int) ((float) ((long) handlePos * mLongDuration) / mHandleGap + 0.5f);
                mStartTime = getTimeMillis(HANDLE_ID_RIGHT) - offset;
                mEndTime = mStartTime + mLongDuration;
                mSaveUnhandlePos = getPosition(HANDLE_ID_LEFT);
                mLeftPos = 0;
                requestLayout();
                break;
            // Only side handles zoom; with no side handle pressed this returns after the saved
            // range and mLongDuration are already set, leaving mInLongPress false.
            default:
                return;
        }
        mInLongPress = true;
        setUserHandleMode(USER_HANDLE_DISABLE);
        // The strip is about to be re-laid out, so the gray copy is rebuilt on the next layout and
        // then repainted gray.
        mInitGrayScale = false;
        updateGrayScale();
        if (mListener != null) {
            mListener.onLongPressed(mPressedHandle);
        }
        // The left label is pinned as the refresh field, so it updates at every layout while
        // zoomed.
        mUpdateTimeText = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
        setUpdateTimeField(HANDLE_ID_LEFT);
        requestLayout();
    }

    /**
     * Spoken form of a time: hours and minutes appear only when non-zero, seconds always, each
     * followed by its unit string. Example: 3725000 ms gives 1 hour, 2 minutes, 5 seconds.
     * Negative times give an empty string.
     */
    private String stringForAccessibility(int timeMs) {
        if (timeMs < 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            sb.append(Integer.toString(hours) + " ");
            sb.append(getResources().getString(R.string.IDS_AM_OPT_HOURS_TTS) + " ");
        }
        if (minutes > 0) {
            sb.append(Integer.toString(minutes) + " ");
            sb.append(getResources().getString(R.string.IDS_AM_OPT_MINUTES_TTS) + " ");
        }
        sb.append(Integer.toString(seconds) + " ");
        sb.append(getResources().getString(R.string.IDS_AM_OPT_SECONDS_TTS));
        
        return sb.toString();
    }

    private String stringForHandleDescription(int timeMs) {
        return stringForAccessibility(timeMs) + ", "
                + getResources().getString(R.string.message_trim_bar);
    }

    /**
     * Example: 3725000 ms gives "01:02:05"; hours are not wrapped at 24. The returned String is
     * built before the next call clears the shared buffer.
     */
    private String stringForTime(int timeMs) {
        if (timeMs < 0) {
            return "";
        }
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return mFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString();
    }

    /**
     * Called from onLayout with the pending mask. While the user handle is dragged in PROGRESS
     * mode, only the left label and onProgressChanged are updated. Otherwise each flagged handle
     * refreshes its label and descriptions, and callbackTime keeps the pressed handle's time, with
     * -1 meaning none.
     */
    private void updateTimeTextAndSendListener(int updateFlag, boolean fromUser) {
        int callbackTime = -1;
        if (mUserHandleMode == USER_HANDLE_PROGRESS
                && mPressedHandle == HANDLE_ID_USER) {
            
            int userTime = getTimeMillis(HANDLE_ID_USER);

            mTvLeftTime.setText(stringForTime(userTime));
            mTvLeftTime.setContentDescription(stringForAccessibility(userTime));

            if (mListener != null) {
                mListener.onProgressChanged(userTime, mPressedHandle == HANDLE_ID_USER);
            }
        } else {
            
            // Also runs when the left label is the pinned refresh field. mRestoreCurrentTime is
            // consumed here, so the left time is reported once after restoreHandleState, with
            // mPressedHandle as the id even if it is NONE.
            if ((updateFlag & HANDLE_ID_LEFT) == HANDLE_ID_LEFT
                    || mUpdateTimeField == HANDLE_ID_LEFT) {
                int leftTime = getTimeMillis(HANDLE_ID_LEFT);
                mTvLeftTime.setText(stringForTime(leftTime));
                mTvLeftTime.setContentDescription(stringForAccessibility(leftTime));
                mIvLeftHandle.setContentDescription(stringForHandleDescription(leftTime));
                if (mPressedHandle == HANDLE_ID_LEFT || mRestoreCurrentTime) {
                    callbackTime = leftTime;
                    mRestoreCurrentTime = false;
                }
            }
            
            if ((updateFlag & HANDLE_ID_RIGHT) == HANDLE_ID_RIGHT) {
                int rightTime = getTimeMillis(HANDLE_ID_RIGHT);
                mTvRightTime.setText(stringForTime(rightTime));
                mTvRightTime.setContentDescription(stringForAccessibility(rightTime));
                mIvRightHandle.setContentDescription(stringForHandleDescription(rightTime));
                if (mPressedHandle == HANDLE_ID_RIGHT) {
                    callbackTime = rightTime;
                }
            }
            
            // This block runs after the left one, so when it writes the left label, the user time
            // replaces the left time there.
            if ((updateFlag & HANDLE_ID_USER) == HANDLE_ID_USER
                    || mUpdateTimeField == HANDLE_ID_USER) {
                int userTime = getTimeMillis(HANDLE_ID_USER);
                if (mUserHandleMode == USER_HANDLE_PROGRESS || mPressedHandle == HANDLE_ID_USER
                        || mUpdateTimeField == HANDLE_ID_USER) {
                    mTvLeftTime.setText(stringForTime(userTime));
                    mTvLeftTime.setContentDescription(stringForAccessibility(userTime));
                }
                if (mPressedHandle == HANDLE_ID_USER) {
                    callbackTime = userTime;
                }
            }

            // At most one onHandleChanged call per layout; if more than one block set
            // callbackTime, the last one wins.
            if (callbackTime > -1 && mListener != null) {
                mListener.onHandleChanged(mPressedHandle, callbackTime, fromUser);
            }
        }
    }

    /**
     * Resets all handles to the current range, so setStartTime and setEndTime must be called
     * first. It clears mInLongPress without restoring the saved range, flags every conversion and
     * label, and has the gray copy rebuilt at the next layout.
     */
    public void refreshDisplay() {
        mInLongPress = false;
        mLeftTime = mStartTime;
        mRightTime = mEndTime;
        mUserTime = mStartTime;
        mChangeTimeToPos = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
        mUpdateTimeText = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
        setUserHandleMode(USER_HANDLE_NORMAL);
        mInitGrayScale = false;
        updateGrayScale();
        requestLayout();
    }

    /**
     * Requests no layout; the times are turned into positions at the next layout. The left-time
     * callback set up by mRestoreCurrentTime fires on the first layout that refreshes the left
     * label.
     */
    public void restoreHandleState(int leftTime, int rightTime, int userTime) {
        mLeftTime = leftTime;
        mRightTime = rightTime;
        mUserTime = userTime;
        mRestoreCurrentTime = true;
        mChangeTimeToPos = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
    }

    /**
     * A plain setter; nothing is recomputed until refreshDisplay or a later layout uses the new
     * value.
     */
    public void setEndTime(int endTime) {
        mEndTime = endTime;
    }

    /**
     * Only side handles take focus, so other ids are ignored.
     */
    public void setNextFocusDownId(int handle, int id) {
        switch (handle) {
            case HANDLE_ID_LEFT:
                mIvLeftHandle.setNextFocusDownId(id);
                break;
            case HANDLE_ID_RIGHT:
                mIvRightHandle.setNextFocusDownId(id);
                break;
            default:
                break;
        }
    }

    public void setNextFocusUpId(int handle, int id) {
        switch (handle) {
            case HANDLE_ID_LEFT:
                mIvLeftHandle.setNextFocusUpId(id);
                break;
            case HANDLE_ID_RIGHT:
                mIvRightHandle.setNextFocusUpId(id);
                break;
            default:
                break;
        }
    }

    public void setOnDoubleSeekBarListener(OnDoubleSeekBarListener listener) {
        mListener = listener;
    }

    /**
     * When false, touch presses, touch long presses and key long presses on the side handles are
     * skipped; D-pad moves are not checked against it.
     */
    public void setSideHandleEnabled(boolean enabled) {
        mSideHandleEnabled = enabled;
    }

    public void setStartTime(int startTime) {
        mStartTime = startTime;
    }

    /**
     * Takes one handle id, not a mask.
     */
    public void setUpdateTimeField(int handleId) {
        mUpdateTimeField = handleId;
    }

    /**
     * Unknown modes are stored but leave visibility unchanged.
     */
    public void setUserHandleMode(int mode) {
        mUserHandleMode = mode;
        switch (mode) {
            case USER_HANDLE_NORMAL:
            case USER_HANDLE_PROGRESS:
                mIvUserHandle.setVisibility(View.VISIBLE);
                break;
            case USER_HANDLE_DISABLE:
                mIvUserHandle.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    /**
     * Only arms the counter; the repaint happens in later dispatchDraw passes, and only once
     * mInitGrayScale is true.
     */
    public void updateGrayScale() {
        mGrayScaleRepaintFrames = 5;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

    }

    /**
     * Focus selects which side handle D-pad keys and long press act on; losing focus ends any long
     * press and clears the pressed handle.
     */
    @Override
    public void onFocusChange(View v, boolean isFocus) {
        if (isFocus == true) {
            switch (v.getId()) {
                case R.id.left_handle:
                    mPressedHandle = HANDLE_ID_LEFT;
                    break;
                case R.id.right_handle:
                    mPressedHandle = HANDLE_ID_RIGHT;
                    break;
                default:
                    break;
            }
        } else {
            endLongPress(true);
            mPressedHandle = HANDLE_ID_NONE;
        }
    }

    /**
     * Only ACTION_DOWN on a side handle is consumed. Left and right move a handle by 5 +
     * HANDLE_WIDTH_HALF pixels per press, e.g. 20 px with a 30 px handle; the position is clamped
     * and the layout then recomputes its time from the pixel. Enter and centre toggle the long
     * press.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int action = event.getAction();
        boolean ret = false;
        int id = v.getId();
        
        if (action == KeyEvent.ACTION_DOWN
                && (id == R.id.left_handle || id == R.id.right_handle)) {

            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (id == R.id.left_handle) {
                        mLeftPos += 5;
                        mLeftPos += HANDLE_WIDTH_HALF;
                        mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);
                        mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_LEFT);
                    } else if (id == R.id.right_handle) {
                        mRightPos += 5;
                        mRightPos += HANDLE_WIDTH_HALF;
                        mRightPos = getValidPosition(HANDLE_ID_RIGHT, mRightPos);
                        mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_RIGHT);
                    }
                    requestLayout();
                    ret = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (id == R.id.left_handle) {
                        mLeftPos -= 5;
                        mLeftPos -= HANDLE_WIDTH_HALF;
                        mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);
                        mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_LEFT);
                    } else if (id == R.id.right_handle) {
                        mRightPos -= 5;
                        mRightPos -= HANDLE_WIDTH_HALF;
                        mRightPos = getValidPosition(HANDLE_ID_RIGHT, mRightPos);
                        mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_RIGHT);
                    }
                    requestLayout();
                    ret = true;
                    break;
                // add for select key
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (mInLongPress == false && mSideHandleEnabled == true) {
                        startLongPress();
                    } else {
                        endLongPress(true);
                    }
                    ret = true;
                    break;
                default:
                    break;
            }
        }
        return ret;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // A size change redoes every time-to-position conversion against the new mHandleGap and
        // rebuilds the gray copy.
        if (changed){
            mChangeTimeToPos = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
            mUpdateTimeText = (HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER);
            mInitGrayScale = false;
        }

        // Children are placed in this view's own coordinates.
        layoutTimeText(0, 0, r - l, b - t);
        layoutImageContainer(0, 0, r - l, b - t);
        layoutHandles(0, 0, r - l, b - t);

        // Labels and callbacks come after layoutHandles, so they read final, clamped times.
        // fromUser is always true here.
        if ((mUpdateTimeText & HANDLE_ID_LEFT) == HANDLE_ID_LEFT
                || (mUpdateTimeText & HANDLE_ID_RIGHT) == HANDLE_ID_RIGHT
                || (mUpdateTimeText & HANDLE_ID_USER) == HANDLE_ID_USER) {
            updateTimeTextAndSendListener(mUpdateTimeText, true);
            mUpdateTimeText = 0;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is fixed at LAYOUT_HEIGHT whatever the spec says, and width takes the spec's
        // size. Children are not measured here.
        int height = LAYOUT_HEIGHT;

        this.setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Only the three handles are handled; any other view ends a long press and returns false.
        boolean ret = true;
        boolean longPressEnable = false;
        int action = event.getAction();
        int id = view.getId();
        switch (id) {
            case R.id.left_handle:
            case R.id.right_handle:
                longPressEnable = mSideHandleEnabled;
                break;
            case R.id.user_handle:
                break;
            default:
                endLongPress(true);
                return false;
        }
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A second handle's down is refused while one is pressed, which also skips arming
                // its long press. Only the left handle pins its label as the refresh field.
                if (mPressedHandle == HANDLE_ID_NONE) {
                    if (id == R.id.left_handle) {
                        if (mSideHandleEnabled == true) {
                            mPressedHandle = HANDLE_ID_LEFT;
                            mIvLeftHandle.setPressed(true);
                            setUpdateTimeField(HANDLE_ID_LEFT);
                        }
                    } else if (id == R.id.right_handle) {
                        if (mSideHandleEnabled == true) {
                            mPressedHandle = HANDLE_ID_RIGHT;
                            mIvRightHandle.setPressed(true);
                        }
                    } else if (id == R.id.user_handle) {
                        if (mUserHandleMode == USER_HANDLE_NORMAL) {
                            mPressedHandle = HANDLE_ID_USER;
                        } else if (mUserHandleMode == USER_HANDLE_PROGRESS) {
                            onStartTrackingTouch();
                        }
                        setUpdateTimeField(HANDLE_ID_USER);
                    } else {
                        ret = false;
                    }
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (id == R.id.left_handle || id == R.id.right_handle) {
                    endLongPress(true);
                    mIvLeftHandle.setPressed(false);
                    mIvRightHandle.setPressed(false);
                } else if (id == R.id.user_handle) {
                    if (mUserHandleMode == USER_HANDLE_PROGRESS) {
                        onStopTrackingTouch();
                    }
                }
                mPressedHandle = HANDLE_ID_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (id == R.id.user_handle) {
                    // getX is relative to the handle view, so subtracting half its width gives the
                    // finger's offset from the handle centre, and adding it moves the centre under
                    // the finger. Example: half width 15 and x 25 move the handle 10 px right. The
                    // user position is clamped later in layoutHandles.
                    mUserPos += Math.round(event.getX()) - HANDLE_USER_WIDTH_HALF;
                    mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_USER);
                } else if (id == R.id.left_handle) {
                    mLeftPos += Math.round(event.getX()) - HANDLE_WIDTH_HALF;
                    mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);
                    mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_LEFT);
                }
                else if (id == R.id.right_handle) {
                    mRightPos += Math.round(event.getX()) - HANDLE_WIDTH_HALF;
                    mRightPos = getValidPosition(HANDLE_ID_RIGHT, mRightPos);
                    mUpdateTimeText = (mUpdateTimeText | HANDLE_ID_RIGHT);
                }
                requestLayout();
                break;
            default:
                ret = false;
                break;
        }

        // Long-press tracking applies to side handles only, and only while mSideHandleEnabled is
        // true; it compares the raw action without the mask.
        if (longPressEnable == true) {
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    mLastMotionY = event.getY();
                    mHasPerformedLongPress = false;
        
                    if (id == R.id.left_handle) {
                        // Holds the handle position after this down, which later moves are
                        // compared against.
                        mLastMotionX = (float) (mLeftPos);
                    } else if (id == R.id.right_handle) {
                        mLastMotionX = (float) (mRightPos);
                    }
                    postCheckForLongClick(LONGPRESS_DELAY_OFFSET);
                    break;
        
                case MotionEvent.ACTION_MOVE:
                    final float x = event.getX();
                    final float y = event.getY();
                    float newX = x;
        
                    if (id == R.id.left_handle) {
                        newX = (float) (mLeftPos);
                    } else if (id == R.id.right_handle) {
                        newX = (float) (mRightPos);
                    }

                    // x uses the handle's new pixel position and y the finger; passing the touch
                    // slop on either axis cancels a pending long press unless it has already
                    // fired.
                    final int xDiff = (int) Math.abs(mLastMotionX - newX);
                    final int yDiff = (int) Math.abs(mLastMotionY - y);
        
                    if ((xDiff < mTouchSlop && yDiff < mTouchSlop) || mHasPerformedLongPress) {
                        // Be lenient about moving outside of buttons
                    } else {
                        // Need to remove callback
                        removeLongPressCallback();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!mHasPerformedLongPress) {
                        // This is a tap, so remove the longpress check
                        removeLongPressCallback();
                    }
                    break;
            }
        }

        return ret;
    }

    /**
     * Starts the zoom directly and reports the click as handled; super is not called, so View's
     * own long-click listener and feedback do not run.
     */
    @Override
    public boolean performLongClick() {
        startLongPress();
        return true;
    }
}
