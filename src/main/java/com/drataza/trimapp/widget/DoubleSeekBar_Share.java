/*
 * Shows a horizontal strip of thumbnails with a left and a right trim handle, a play-position
 * handle and two time labels, and reports handle moves to an OnDoubleSeekBar_Listener. Each handle
 * keeps both a time in ms and a pixel offset on a track mHandleGap wide. Touch, key and public
 * setters change these values and set bit masks (mChangeTimeToPos, mUpdateTimeText) built from the
 * HANDLE_ID bits, then call requestLayout. onLayout consumes the masks: it rebuilds positions from
 * times, clamps them, places the children, repaints the gray overlay outside the selection,
 * refreshes the labels and notifies the listener. A long press on a trim handle narrows the time
 * range to a zoom window, and endLongPress restores it.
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
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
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

import java.util.Formatter;
import java.util.Locale;

/**
 * DoubleSeekBar.
 */
public class DoubleSeekBar_Share extends ViewGroup implements View.OnTouchListener,
		View.OnKeyListener, View.OnFocusChangeListener {

	public static final boolean LOG_VIEW = false;
	public static final String TAG = "TrimApp_DSB";

	/**
	 * Handle IDs are distinct bits, so they can be OR-ed into the mChangeTimeToPos and
	 * mUpdateTimeText masks; NONE is the empty mask.
	 */
	public static final int HANDLE_ID_NONE = 0;
	public static final int HANDLE_ID_LEFT = 1;
	public static final int HANDLE_ID_RIGHT = 2;
	public static final int HANDLE_ID_USER = 4;

	/**
	 * NORMAL and PROGRESS show the play handle and DISABLE hides it; in PROGRESS mode a drag of
	 * the play handle is reported through onStartTrackingTouch, onProgressChanged and
	 * onStopTrackingTouch instead of onHandleChanged.
	 */
	public static final int USER_HANDLE_NORMAL = 1;
	public static final int USER_HANDLE_PROGRESS = 2;
	public static final int USER_HANDLE_DISABLE = 3;

	/**
	 * In ms: the widest zoom window, and the longest selection a drag or arrow key may leave,
	 * since the other handle is pulled along.
	 */
	public static final int LONG_PRESS_DURATION = 15000;
	public static final int MAX_PROMIMITY = 20;

	/**
	 * Pixel sizes read as plain integers from the styleable attributes; each stays 0 when no
	 * AttributeSet is given and defaults to 0 when its attribute is absent.
	 */
	private int HANDLE_HEIGHT;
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
	 * Origins of each handle's offset in view coordinates, rebuilt in every layoutHandles pass.
	 */
	private int LAYOUT_HANDLE_LEFT_X = 0;
	private int LAYOUT_HANDLE_RIGHT_X = 0;
	private int LAYOUT_HANDLE_USER_X = 0;
	/**
	 * Height reported by onMeasure, whatever the parent asks for.
	 */
	public int LAYOUT_HEIGHT;

	/**
	 * Derived once in setupViewUIAttrs from the values above.
	 */
	private int IMAGE_CONTAINER_EMPTY_L;
	private int IMAGE_CONTAINER_EMPTY_R;
	private int HANDLE_LEFT_X;
	private int HANDLE_RIGHT_X;
	private int HANDLE_USER_WIDTH_HALF;
	private int HANDLE_WIDTH_HALF;

	/**
	 * Time range the track spans. During a long press these hold the zoom window and the full
	 * range sits in mSaveStartTime and mSaveEndTime.
	 */
	private int mStartTime;
	private int mEndTime;
	private int mSaveStartTime;
	private int mSaveEndTime;
	private boolean mInLongPress;
	/**
	 * Which handle the current touch, key focus or tracking session acts on; it gates which time
	 * is reported to the listener.
	 */
	private int mPressedHandle;
	/**
	 * Offsets in pixels along the track, kept within 0..mHandleGap by getValidPosition.
	 */
	private int mLeftPos;
	private int mRightPos;
	private int mUserPos;
	/**
	 * Track width in pixels, recomputed on each layoutHandles; it is the divisor in every time and
	 * position conversion.
	 */
	private int mHandleGap;
	private int mLeftTime;
	private int mRightTime;
	/**
	 * Position and time of the handle that was not pressed, saved when a long press starts and put
	 * back by endLongPress.
	 */
	private int mSaveUnhandlePos;
	private int mSaveUnhandleTime;
	private int mUserTime;
	/**
	 * Mask of handles whose pixel offset must be rebuilt from their time on the next layout; each
	 * bit is cleared once used.
	 */
	private int mChangeTimeToPos;
	/**
	 * Mask of handles whose label and accessibility text need refreshing; onLayout clears it after
	 * the update.
	 */
	private int mUpdateTimeText;
	/**
	 * A single handle ID, not a mask, that forces its label update even when its bit is absent
	 * from mUpdateTimeText; it keeps its value until replaced.
	 */
	private int mUpdateTimeField = 0;
	/**
	 * Width in ms of the zoom window; it replaces mEndTime - mStartTime in conversions while
	 * mInLongPress is true.
	 */
	private int mLongDuration;

	/**
	 * mFormatter writes into mFormatBuilder, so the builder must be emptied before each format or
	 * strings pile up.
	 */
	private Formatter mFormatter;
	private StringBuilder mFormatBuilder;
	private OnDoubleSeekBar_Listener mListener;
	private final Context mContext;

	private LinearLayout mLinearLayout;
	private FrameLayout mLeftFrameLayout;
	private FrameLayout mRightFrameLayout;
	private FrameLayout mBackFrameLayout;

	private ImageView mIvLeftHandle;
	private ImageView mIvRightHandle;
	private ImageView mIvUserHandle;

	private TextView mTvLeftTime = null;
	private TextView mTvRightTime = null;
	private final TextView mTvPlayTime = null;

	private int mUserHandleMode;
	private boolean mRestoreCurrentTime = false;

	/**
	 * While false, the next layoutGrayScale rebuilds its bitmap, canvas and clip drawables;
	 * startLongPress and refreshDisplay reset it.
	 */
	private Boolean mInitGrayScale = false;
	private Canvas mCanvas = null;
	private Paint mPaint = null;
	/**
	 * The left clip shows gray from the strip's left edge and the right clip from its right edge,
	 * each over a share set by its level out of 10000.
	 */
	private ClipDrawable mLeftFrameClip = null; // Store ClipDrawable
	private ClipDrawable mRightFrameClip = null; // Store ClipDrawable
	/**
	 * For trim handles the X value is the handle's offset at touch down rather than a finger
	 * coordinate, because the handle view moves with the finger.
	 */
	private float mLastMotionX = 0;
	private float mLastMotionY = 0;
	private int mTouchSlop = 0;

	/**
	 * One reusable runnable, posted on mLongPressHandler and removed when the finger lifts or
	 * moves too far.
	 */
	private CheckForLongPress mPendingCheckForLongPress;
	private boolean mHasPerformedLongPress;
	private final Handler mLongPressHandler = new Handler();
	/**
	 * Extra ms added to the system long-press timeout before a trim handle enters zoom mode.
	 */
	private final int LONGPRESS_DELAY_OFFSET = 500;

	/**
	 * Callbacks to the owner: times are in ms, and fromUser is true for every update sent from
	 * onLayout.
	 */
	public interface OnDoubleSeekBar_Listener {
		public abstract void onHandleChanged(int handleId, int progress,
				boolean fromUser);

		public abstract void onLongPressed(int handleId);

		public abstract void onLongReleased(int handleId);

		public abstract void onProgressChanged(int progress, boolean fromUser);

		public abstract void onStartTrackingTouch();

		public abstract void onStopTrackingTouch();
	}

	public DoubleSeekBar_Share(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Attributes are read before initDoubleSeekBar, so the sizes exist when the children are
	 * created and first laid out.
	 */
	public DoubleSeekBar_Share(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		setupViewUIAttrs(attrs);
		initDoubleSeekBar();
	}

	// End long press
	private void endLongPress(boolean enableScaling) {
		int pressedTime = 0;

		if (mInLongPress) {
			// getTimeMillis caps the time at the zoom window's end, before mEndTime is put back.
			pressedTime = getTimeMillis(mPressedHandle);
			mStartTime = mSaveStartTime;
			mEndTime = mSaveEndTime;

			mInLongPress = false;
			if (mPressedHandle == HANDLE_ID_LEFT) {
				mRightPos = mSaveUnhandlePos;
				mLeftTime = pressedTime;
				mChangeTimeToPos |= HANDLE_ID_LEFT;
				mLeftPos = getPosByTime(mLeftTime);
				mRightTime = mSaveUnhandleTime;
				mRightPos = getValidPosition(HANDLE_ID_RIGHT, mRightPos);
			} else if (mPressedHandle == HANDLE_ID_RIGHT) {
				mLeftPos = mSaveUnhandlePos;
				mRightTime = pressedTime;
				mChangeTimeToPos |= HANDLE_ID_RIGHT;
				mRightPos = getPosByTime(mRightTime);
				mLeftTime = mSaveUnhandleTime;
				mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);
			} else {
				return;
			}

			// The play handle, hidden during zoom, is shown again.
			setUserHandleMode(USER_HANDLE_NORMAL);

			if (mListener != null) {
				mListener.onLongReleased(mPressedHandle);
			}

			mUpdateTimeText = HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER;
			requestLayout();
		}
	}

	// Get position accroding input time
	private int getPosByTime(int time) {
		int pos = 0;
		int timeRange = mEndTime - mStartTime;
		if (mInLongPress) {
			timeRange = mLongDuration;
		}
		pos = (int) (((float) ((long) (time - mStartTime) * mHandleGap) / timeRange) + 0.5F);
		if (pos > mHandleGap) {
			pos = mHandleGap;
		}
		return pos;
	}

	// Get valid position from position boundary check
	private int getValidPosition(int handle, int position) {
		int leftPos = 0;
		int rightPos = 0;

		switch (handle) {
		case HANDLE_ID_USER:
			leftPos = getPosition(HANDLE_ID_LEFT);
			rightPos = getPosition(HANDLE_ID_RIGHT);
			if (position < leftPos) {
				position = leftPos;
			} else if (position > rightPos) {
				position = rightPos;
			}
			mUserTime = getPosToTimeMillis(position);
			if (mUserTime > mRightTime) {
				mUserTime = mRightTime;
			} else if (mUserTime < mLeftTime) {
				mUserTime = mLeftTime;
			}
			break;
		case HANDLE_ID_LEFT:
			rightPos = getPosition(HANDLE_ID_RIGHT);
			if (position < 0) {
				position = 0;
			} else if (position > rightPos - HANDLE_PADDING * 2
					- HANDLE_PADDING_SPACE) {
				position = rightPos - HANDLE_PADDING * 2
						- HANDLE_PADDING_SPACE;
			}
			break;
		case HANDLE_ID_RIGHT:
			leftPos = getPosition(HANDLE_ID_LEFT);
			if (position > mHandleGap) {
				position = mHandleGap;
			} else if (position < leftPos + HANDLE_PADDING * 2
					+ HANDLE_PADDING_SPACE) {
				position = leftPos + HANDLE_PADDING * 2
						+ HANDLE_PADDING_SPACE;
			}
			break;
		default:
			break;
		}
		return position;
	}

	// Set the gray mask display area
	private void layoutGrayScale(int left, int right) {
		int lcPos = -1;
		int rcPos = -1;

		Bitmap bitmap = mLinearLayout.getDrawingCache();
		if (bitmap == null) {
			return;
		}
		if (!mInitGrayScale) {
			// The bitmap the canvas paints into on every later pass, and the image both clip
			// drawables show.
			Bitmap correctFrameBitmap = Bitmap.createBitmap(bitmap);
			mCanvas = new Canvas(correctFrameBitmap);
			mPaint = new Paint();

			ColorMatrix cm = new ColorMatrix();
			// Saturation 0 turns every color into its gray value when drawn through mPaint.
			cm.setSaturation(0);

			ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(
					cm);
			mPaint.setColorFilter(colorMatrixColorFilter);

			Drawable frameDrawable = new BitmapDrawable(
					mContext.getResources(), correctFrameBitmap);

			mLeftFrameClip = new ClipDrawable(frameDrawable, Gravity.LEFT,
					ClipDrawable.HORIZONTAL);
			mRightFrameClip = new ClipDrawable(frameDrawable, Gravity.RIGHT,
					ClipDrawable.HORIZONTAL);

			mLeftFrameLayout.setBackgroundDrawable(mLeftFrameClip);
			mRightFrameLayout.setBackgroundDrawable(mRightFrameClip);

			// Thumbnails are centered vertically, so only the band between the top and bottom
			// margins is painted; with container height 80 and image height 60 that is rows 10 to
			// 70.
			int top = (IMAGE_CONTAINER_HEIGHT - IMAGE_HEIGHT) / 2;
			int bottom = bitmap.getHeight() - top;
			Rect rect = new Rect(0, top, bitmap.getWidth(), bottom);

			// The clip stays on mCanvas, which is built once, so every later drawBitmap is limited
			// to this band.
			mCanvas.clipRect(rect);

			mInitGrayScale = true;
		}

		if (mCanvas != null && mPaint != null && mLeftFrameClip != null
				&& mRightFrameClip != null) {
			// Redrawn on each call, so thumbnails added since the last pass show up gray too.
			mCanvas.drawBitmap(bitmap, 0, 0, mPaint);
			// Distance from the strip's left edge to the left handle's center, turned into a level
			// out of 10000. Example: center 150 px into a 600 px strip gives 2500, graying the
			// left quarter.
			lcPos = mIvLeftHandle.getLeft() + HANDLE_WIDTH_HALF
					- mLinearLayout.getLeft();
			if (lcPos < 0) {
				lcPos = 0;
			}
			lcPos = lcPos * 10000 / mLinearLayout.getWidth();
			// Likewise from the right handle's center to the strip's right edge; both are floored
			// at 0 because a level cannot be negative.
			rcPos = mLinearLayout.getRight()
					- (mIvRightHandle.getLeft() + HANDLE_WIDTH_HALF);
			if (rcPos < 0) {
				rcPos = 0;
			}
			rcPos = rcPos * 10000 / mLinearLayout.getWidth();
			mLeftFrameClip.setLevel(lcPos);
			mRightFrameClip.setLevel(rcPos);

			mLinearLayout.invalidate();
		} else {
			Log.e(TAG, "layoutGrayScale null exception!!");
		}
	}

	// Display the handles according the params in xml
	private void layoutHandles(int left, int top, int right, int bottom) {
		int handleLeft = 0;
		int handleTop = 0;
		int handleRight = 0;
		int handleBottom = 0;
		int userPos = 0;

		mHandleGap = ((right - HANDLE_RIGHT_X) + HANDLE_PADDING)
				- ((HANDLE_LEFT_X + left + HANDLE_WIDTH) - HANDLE_PADDING);

		// Each bit (HANDLE_ID_LEFT, RIGHT, USER) asks for one handle's position to be rebuilt once
		// from its time through getPosByTime, and the bit is then cleared.
		if ((mChangeTimeToPos & HANDLE_ID_LEFT) == HANDLE_ID_LEFT) {
			mLeftPos = getPosByTime(mLeftTime);
			mChangeTimeToPos ^= HANDLE_ID_LEFT;
		}

		if ((mChangeTimeToPos & HANDLE_ID_RIGHT) == HANDLE_ID_RIGHT) {
			mRightPos = getPosByTime(mRightTime);
			// A right handle landing closer than 2 * HANDLE_PADDING to the left one is pushed out
			// to the full minimum gap used by getValidPosition.
			if (mRightPos - mLeftPos < HANDLE_PADDING * 2) {
				mRightPos = mLeftPos + HANDLE_PADDING * 2
						+ HANDLE_PADDING_SPACE;
			}
			mChangeTimeToPos ^= HANDLE_ID_RIGHT;
		}

		if ((mChangeTimeToPos & HANDLE_ID_USER) == HANDLE_ID_USER) {
			mUserPos = getPosByTime(mUserTime);
			mChangeTimeToPos ^= HANDLE_ID_USER;
		}

		// The left handle's right edge ends at IMAGE_CONTAINER_EMPTY_L + HANDLE_PADDING + offset,
		// while the right handle's left edge starts at IMAGE_CONTAINER_EMPTY_L - HANDLE_PADDING +
		// offset. The handles therefore overlap by 2 * HANDLE_PADDING at equal offsets, and the
		// minimum gap leaves HANDLE_PADDING_SPACE pixels between them.
		LAYOUT_HANDLE_LEFT_X = HANDLE_LEFT_X + left;
		// The left handle is clamped against the right offset before the right handle is clamped
		// against the new left one.
		mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);

		handleLeft = LAYOUT_HANDLE_LEFT_X + mLeftPos;
		handleTop = HANDLE_MARGIN_T + top;
		handleRight = HANDLE_WIDTH + handleLeft;
		handleBottom = HANDLE_HEIGHT + handleTop;

		mIvLeftHandle.layout(handleLeft, handleTop, handleRight, handleBottom);

		LAYOUT_HANDLE_RIGHT_X = right - HANDLE_RIGHT_X;
		mRightPos = getValidPosition(HANDLE_ID_RIGHT, mRightPos);

		// The right handle is placed back from its origin by mHandleGap - offset; at offset
		// mHandleGap it sits exactly on its origin.
		handleLeft = LAYOUT_HANDLE_RIGHT_X - (mHandleGap - mRightPos);
		handleRight = HANDLE_WIDTH + handleLeft;

		mIvRightHandle.layout(handleLeft, handleTop, handleRight, handleBottom);

		if (mUserHandleMode != USER_HANDLE_DISABLE) {
			userPos = mUserPos;

			// Subtracting half the play handle's width puts its center at IMAGE_CONTAINER_EMPTY_L
			// + offset, the spot on the strip matching its time.
			LAYOUT_HANDLE_USER_X = IMAGE_CONTAINER_EMPTY_L + left
					- HANDLE_USER_WIDTH_HALF;
			// This call also rewrites mUserTime from the clamped offset, which is how a dragged
			// play handle gets its time.
			mUserPos = getValidPosition(HANDLE_ID_USER, mUserPos);

			handleLeft = LAYOUT_HANDLE_USER_X + mUserPos;
			handleRight = HANDLE_USER_WIDTH + handleLeft;
			handleTop = HANDLE_USER_MARGIN_T + top;
			handleBottom = HANDLE_USER_HEIGHT + handleTop;

			mIvUserHandle.layout(handleLeft, handleTop, handleRight,
					handleBottom);

			// If clamping moved the play handle, its label must be refreshed too.
			if (userPos != mUserPos) {
				mUpdateTimeText |= HANDLE_ID_USER;
			}
		}
		layoutGrayScale(left, right);
	}

	// Display the group of image
	private void layoutImageContainer(int l, int t, int r, int b) {
		int left = l + IMAGE_CONTAINER_MARGIN_L;
		int top = t + IMAGE_CONTAINER_MARGIN_T;
		int right = r - IMAGE_CONTAINER_MARGIN_R;
		int bottom = top + IMAGE_CONTAINER_HEIGHT;

		mLinearLayout.layout(left, top, right, bottom);
		layoutLinearHorizontal(top, bottom);

		mBackFrameLayout.layout(left, top, right, bottom);
		mLeftFrameLayout.layout(left, top, right, bottom);
		mRightFrameLayout.layout(left, top, right, bottom);
	}

	// Display the group of image in horizontal
	private void layoutLinearHorizontal(int top, int bottom) {
		int childTop = 0;
		int imageCount = 0;
		int childLeft = IMAGE_CONTAINER_PADDING;
		int containerHeight = bottom - top;
		imageCount = mLinearLayout.getChildCount();
		for (int i = 0; i < imageCount; i++) {
			View childView = mLinearLayout.getChildAt(i);
			if (childView == null) {
				childLeft += 0;
				continue;
			} else if (childView.getVisibility() == View.GONE) {
				continue;
			}
			// Thumbnails sit side by side, IMAGE_WIDTH apart, starting at IMAGE_CONTAINER_PADDING and
			// centered vertically.
			childTop = (containerHeight - IMAGE_HEIGHT) / 2;
			childView.layout(childLeft, childTop, childLeft + IMAGE_WIDTH,
					childTop + IMAGE_HEIGHT);
			childLeft += IMAGE_WIDTH;
		}
	}

	// Display the time in both left side and right side
	private void layoutTimeText(int left, int top, int right, int bottom) {
		// Layout left time
		int lnLeft = left + TIME_MARGIN_LR;
		mTvLeftTime.measure(0, 0);
		int lnRight = lnLeft + mTvLeftTime.getMeasuredWidth();
		int lnTop = top + TIME_MARGIN_T;
		int lnBottom = lnTop + TIME_HEIGHT;
		mTvLeftTime.layout(lnLeft, lnTop, lnRight, lnBottom);

		// Layout right time
		int rnRight = right - TIME_MARGIN_LR;
		mTvRightTime.measure(0, 0);
		int rnLeft = rnRight - mTvRightTime.getMeasuredWidth();
		int rnTop = top + TIME_MARGIN_T;
		int rnBottom = rnTop + TIME_HEIGHT;
		mTvRightTime.layout(rnLeft, rnTop, rnRight, rnBottom);
	}

	/**
	 * Marks the play handle as pressed, which sends updateTimeTextAndSendListener down its
	 * progress path.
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

	// Post callback to get if long press or not
	private void postCheckForLongClick(int delayOffset) {
		mHasPerformedLongPress = false;

		if (mPendingCheckForLongPress == null) {
			mPendingCheckForLongPress = new CheckForLongPress();
		}
		mLongPressHandler.postDelayed(mPendingCheckForLongPress,
				ViewConfiguration.getLongPressTimeout() + delayOffset);
	}

	// Remove callback of long press
	private void removeLongPressCallback() {
		if (mPendingCheckForLongPress != null) {
			mLongPressHandler.removeCallbacks(mPendingCheckForLongPress);
		}
	}

	// Setup UI Components 	
	private void setupUIComponents() {
		if (mLinearLayout == null) {
			mLinearLayout = new LinearLayout(mContext);
			mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
			mLinearLayout.setBackgroundColor(Color.BLACK);
			mLinearLayout.removeAllViews();
			mLinearLayout.setDrawingCacheEnabled(true);
			addView(mLinearLayout);
		}

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Left Time Text View
		if (mTvLeftTime == null) {
			mTvLeftTime = (TextView) inflater.inflate(R.layout.view_duration,
					null);
			mTvLeftTime.setTextColor(getResources().getColor(
					R.color.left_time_color));
			mTvLeftTime.setGravity(Gravity.LEFT);
			addView(mTvLeftTime);
		}

		// Right Time Text View
		if (mTvRightTime == null) {
			mTvRightTime = (TextView) inflater.inflate(R.layout.view_duration,
					null);
			mTvRightTime.setTextColor(getResources().getColor(
					R.color.right_time_color));
			mTvRightTime.setGravity(Gravity.RIGHT);
			addView(mTvRightTime);
		}

		if (mLeftFrameLayout == null) {
			mLeftFrameLayout = new FrameLayout(mContext);
			addView(mLeftFrameLayout);
		}

		if (mRightFrameLayout == null) {
			mRightFrameLayout = new FrameLayout(mContext);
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
			mIvUserHandle.setContentDescription(getResources().getString(
					R.string.message_play_bar));
			addView(mIvUserHandle);
		}

		if (mIvLeftHandle == null) {
			mIvLeftHandle = new ImageView(mContext);
			mIvLeftHandle.setId(R.id.left_handle);
			mIvLeftHandle.setImageResource(R.drawable.handle_left_selector);
			mIvLeftHandle.setScaleType(ImageView.ScaleType.FIT_XY);
			mIvLeftHandle.setOnTouchListener(this);
			mIvLeftHandle.setOnKeyListener(this);
			mIvLeftHandle.setOnFocusChangeListener(this);
			mIvLeftHandle.setFocusable(true);
			mIvLeftHandle
					.setContentDescription(stringForHandleDescription(0));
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
			mIvRightHandle
					.setContentDescription(stringForHandleDescription(0));
			addView(mIvRightHandle);
		}
	}

	// Setup UI for view according attribute
	private void setupViewUIAttrs(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = mContext.obtainStyledAttributes(attrs,
					R.styleable.DoubleSeekbarStyleable);

			HANDLE_HEIGHT = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_HEIGHT, 0);
			HANDLE_MARGIN_T = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_MARGIN_T, 0);
			HANDLE_PADDING = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_PADDING, 0);
			HANDLE_PADDING_SPACE = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_PADDING_SPACE, 0);
			HANDLE_USER_HEIGHT = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_USER_HEIGHT, 0);
			HANDLE_USER_MARGIN_T = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_USER_MARGIN_T, 0);
			HANDLE_USER_WIDTH = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_USER_WIDTH, 0);
			HANDLE_WIDTH = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_HANDLE_WIDTH, 0);

			IMAGE_CONTAINER_HEIGHT = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_HEIGHT, 0);
			IMAGE_CONTAINER_MARGIN_L = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_L, 0);
			IMAGE_CONTAINER_MARGIN_R = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_R, 0);
			IMAGE_CONTAINER_MARGIN_T = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_MARGIN_T, 0);
			IMAGE_CONTAINER_PADDING = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_CONTAINER_PADDING, 0);
			IMAGE_HEIGHT = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_HEIGHT, 0);
			IMAGE_WIDTH = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_IMAGE_WIDTH, 0);

			TIME_HEIGHT = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_TIME_HEIGHT, 0);
			TIME_WIDTH = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_TIME_WIDTH, 0);
			TIME_MARGIN_LR = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_TIME_MARGIN_LR, 0);
			TIME_MARGIN_T = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_TIME_MARGIN_T, 0);

			LAYOUT_HEIGHT = typedArray.getInteger(R.styleable.DoubleSeekbarStyleable_LAYOUT_HEIGHT, 0);

			IMAGE_CONTAINER_EMPTY_L = IMAGE_CONTAINER_MARGIN_L
					+ IMAGE_CONTAINER_PADDING;
			IMAGE_CONTAINER_EMPTY_R = IMAGE_CONTAINER_MARGIN_R
					+ IMAGE_CONTAINER_PADDING;

			HANDLE_WIDTH_HALF = HANDLE_WIDTH / 2;
			HANDLE_LEFT_X = (IMAGE_CONTAINER_EMPTY_L - HANDLE_WIDTH)
					+ HANDLE_PADDING;
			HANDLE_RIGHT_X = IMAGE_CONTAINER_EMPTY_R + HANDLE_PADDING;

			HANDLE_USER_WIDTH_HALF = (HANDLE_USER_WIDTH / 2);

			typedArray.recycle();
		}
	}

	// Start long press : call by key center or long touch
	private void startLongPress() {
		int handlePressedPos = 0;

		// In zoom mode the visible range is at most LONG_PRESS_DURATION ms and never longer than
		// the selection. It starts the pressed handle's offset, read over that range, before the
		// handle's time, so the handle keeps its spot and time. endLongPress restores the saved
		// values.
		mSaveStartTime = mStartTime;
		mSaveEndTime = mEndTime;
		// The window is the shortest of 15000 ms, the full range and the selection; e.g. range
		// 60000 with selection 8000 gives 8000.
		mLongDuration = LONG_PRESS_DURATION;
		if (mEndTime - mStartTime < LONG_PRESS_DURATION) {
			mLongDuration = mEndTime - mStartTime;
		}
		if (mRightTime - mLeftTime < mLongDuration) {
			mLongDuration = mRightTime - mLeftTime;
		}

		// Read before the range changes, so the pressed handle keeps this offset on the zoomed
		// track.
		handlePressedPos = getPosition(mPressedHandle);

		switch (mPressedHandle) {
		case HANDLE_ID_LEFT:
			mStartTime = getTimeMillis(HANDLE_ID_LEFT);
			mEndTime = getTimeMillis(HANDLE_ID_RIGHT);
			// Example: offset 300, mLongDuration 15000, gap 600 starts the range 7500 ms before
			// the handle's time.
			mStartTime -= (int) (((float) ((long) handlePressedPos * mLongDuration) / mHandleGap) + 0.5f);
			// The right handle is pinned to the track's end for the zoom, and its real offset and
			// time are saved for endLongPress.
			mSaveUnhandlePos = getPosition(HANDLE_ID_RIGHT);
			mSaveUnhandleTime = getTimeMillis(HANDLE_ID_RIGHT);
			mEndTime = mStartTime + mLongDuration;
			mRightPos = mHandleGap;
			requestLayout();
			break;
		case HANDLE_ID_RIGHT:
			mStartTime = getTimeMillis(HANDLE_ID_LEFT);
			mEndTime = getTimeMillis(HANDLE_ID_RIGHT);
			// Example: right offset 450, window 15000, gap 600 makes the window start 11250 ms
			// before the right handle's time.
			mStartTime = mEndTime
					- (int) (((float) ((long) handlePressedPos * mLongDuration) / mHandleGap) + 0.5f);
			mSaveUnhandlePos = getPosition(HANDLE_ID_LEFT);
			mSaveUnhandleTime = getTimeMillis(HANDLE_ID_LEFT);
			mEndTime = mStartTime + mLongDuration;
			// The left handle is pinned to the track's start during zoom.
			mLeftPos = 0;
			requestLayout();
			break;
		default:
			return;
		}

		mInLongPress = true;
		setUserHandleMode(USER_HANDLE_DISABLE);
		// Forces the gray overlay to be rebuilt for the new handle layout.
		mInitGrayScale = false;

		if (mListener != null) {
			mListener.onLongPressed(mPressedHandle);
		}

		mUpdateTimeText = HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER;
		setUpdateTimeField(HANDLE_ID_LEFT);
		requestLayout();
	}

	// Generate string to describle the time for accessibility
	private String stringForAccessibility(int timeMs) {
		String string = "";
		if (timeMs < 0) {
			string = "";
		} else {
			int totalSeconds = timeMs / 1000;
			int seconds = totalSeconds % 60;
			int minutes = (totalSeconds / 60) % 60;
			int hours = totalSeconds / 3600;

			mFormatBuilder.setLength(0);
			StringBuilder formatBuilder = new StringBuilder();
			if (hours > 0) {
				formatBuilder.append(Integer.toString(hours) + " ");
				formatBuilder.append(getResources().getString(
						R.string.IDS_AM_OPT_HOURS_TTS)
						+ " ");
			}
			if (minutes > 0) {
				formatBuilder.append(Integer.toString(minutes) + " ");
				formatBuilder.append(getResources().getString(
						R.string.IDS_AM_OPT_MINUTES_TTS)
						+ " ");
			}
			formatBuilder.append(Integer.toString(seconds) + " ");
			formatBuilder.append(getResources().getString(
					R.string.IDS_AM_OPT_SECONDS_TTS));
			string = formatBuilder.toString();
		}
		return string;
	}

	// Generate string for handle description
	private String stringForHandleDescription(int timeMs) {
		String string = stringForAccessibility(timeMs);
		string += ", "
				+ getResources().getString(R.string.message_trim_bar);
		return string;
	}

	// Generate string for play time
	private String stringForPlayTime(int timeMs) {
		return stringForAccessibility(timeMs);
	}

	// Generate string for time
	private String stringForTime(int timeMs) {
		String string = "";
		if (timeMs < 0) {
			string = "";
		} else {
			int totalSeconds = timeMs / 1000;
			int seconds = totalSeconds % 60;
			int minutes = (totalSeconds / 60) % 60;
			int hours = totalSeconds / 3600;

			mFormatBuilder.setLength(0);
			// Formatter.toString returns the builder's whole content, which is why the builder is
			// emptied just above.
			string = mFormatter.format("%02d:%02d:%02d", hours, minutes,
					seconds).toString();
		}

		return string;
	}

	// Update string for time display
	private void updateTimeTextAndSendListener(int updateTimeText,
			boolean fromTouch) {
		if (mUserHandleMode == USER_HANDLE_PROGRESS
				&& mPressedHandle == HANDLE_ID_USER) {
			int timeMs = getTimeMillis(HANDLE_ID_USER);
			mTvLeftTime.setText(stringForTime(timeMs));
			mTvLeftTime.setContentDescription(stringForAccessibility(timeMs));
			if (mListener != null) {
				mListener
						.onProgressChanged(timeMs, mPressedHandle == HANDLE_ID_USER);
			}
		} else {
			// Time reported to the listener, -1 when none applies
			int changedTime = -1;

			if ((updateTimeText & HANDLE_ID_LEFT) == HANDLE_ID_LEFT
					|| mUpdateTimeField == HANDLE_ID_LEFT) {
				int timeMs = getTimeMillis(HANDLE_ID_LEFT);
				mTvLeftTime.setText(stringForTime(timeMs));
				mTvLeftTime.setContentDescription(stringForAccessibility(timeMs));
				mIvLeftHandle
						.setContentDescription(stringForHandleDescription(timeMs));
				// mRestoreCurrentTime is one-shot: after restoreHandleState the first left refresh
				// reports the left time even with no handle pressed.
				if (mPressedHandle == HANDLE_ID_LEFT || mRestoreCurrentTime) {
					mRestoreCurrentTime = false;
					changedTime = timeMs;
				}
			}
			if ((updateTimeText & HANDLE_ID_RIGHT) == HANDLE_ID_RIGHT) {
				int timeMs = getTimeMillis(HANDLE_ID_RIGHT);
				mTvRightTime.setText(stringForTime(timeMs));
				mTvRightTime.setContentDescription(stringForAccessibility(timeMs));
				mIvRightHandle
						.setContentDescription(stringForHandleDescription(timeMs));
				if (mPressedHandle == HANDLE_ID_RIGHT) {
					changedTime = timeMs;
				}
			}
			if ((updateTimeText & HANDLE_ID_USER) == HANDLE_ID_USER
					|| mUpdateTimeField == HANDLE_ID_USER) {
				int time = getTimeMillis(HANDLE_ID_USER);
				// The play time shares the left label instead of having a label of its own.
				if (mUserHandleMode == USER_HANDLE_PROGRESS
						|| mPressedHandle == HANDLE_ID_USER
						|| mUpdateTimeField == HANDLE_ID_USER) {
					mTvLeftTime.setText(stringForTime(time));
					mTvLeftTime.setContentDescription(stringForAccessibility(time));
				}
				if (mPressedHandle == HANDLE_ID_USER) {
					changedTime = time;
				}
			}

			if (changedTime > -1 && mListener != null) {
				mListener.onHandleChanged(mPressedHandle, changedTime,
						fromTouch);
			}
		}
	}

	/**
	 * Adds a thumbnail; its place comes from layoutLinearHorizontal on the next layout.
	 */
	public void addImageViewToLinear(View imageView) {
		mLinearLayout.addView(imageView);
	}

	public void clearAllImageViewFromLinear() {
		mLinearLayout.removeAllViews();
	}

	public void clearLongPress(boolean enableScaling) {
		endLongPress(enableScaling);
	}

	/**
	 * How many thumbnails of IMAGE_WIDTH fit between the container margins; e.g. width 720,
	 * margins 20 + 20, image width 68 gives 10. IMAGE_WIDTH must be nonzero or the integer
	 * division throws ArithmeticException.
	 */
	public int getDisplayedNumberOfImages(int viewWidth) {
		int minusW = IMAGE_CONTAINER_MARGIN_L + IMAGE_CONTAINER_MARGIN_R;
		return (viewWidth - minusW) / IMAGE_WIDTH;
	}

	/**
	 * During zoom the window may extend past the saved full range, so both ends are clamped to it;
	 * e.g. saved 0..60000 with window -2000..13000 gives 13000.
	 */
	public int getDuration() {
		int startTime = mStartTime;
		int endTime = mEndTime;

		if (mInLongPress && startTime < mSaveStartTime) {
			startTime = mSaveStartTime;
		}

		if (mInLongPress && endTime > mSaveEndTime) {
			endTime = mSaveEndTime;
		}

		return endTime - startTime;
	}

	/**
	 * The zoom window's end, capped at the saved end while in long press.
	 */
	public int getEndTime() {
		return mInLongPress ? (mEndTime > mSaveEndTime ? mSaveEndTime
				: mEndTime) : mEndTime;
	}

	public int getImageHeight() {
		return IMAGE_HEIGHT;
	}

	public int getImageWidth() {
		return IMAGE_WIDTH;
	}

	/**
	 * Inverse of getPosByTime: round(position * range / mHandleGap) + mStartTime, capped at
	 * mEndTime. Example: gap 600, range 0..60000, offset 150 gives 15000.
	 */
	public int getPosToTimeMillis(int position) {
		int timeRange = mEndTime - mStartTime;
		int timeMs = 0;

		if (mInLongPress) {
			timeRange = mLongDuration;
		}
		position = (int) (((float) ((long) position * timeRange) / mHandleGap) + 0.5F);

		timeMs = position + mStartTime;
		if (timeMs > mEndTime) {
			timeMs = mEndTime;
		}
		return timeMs;
	}

	/**
	 * Unknown IDs give 0.
	 */
	public int getPosition(int handleId) {
		int position;
		switch (handleId) {
		case HANDLE_ID_LEFT:
			position = mLeftPos;
			break;
		case HANDLE_ID_RIGHT:
			position = mRightPos;
			break;
		case HANDLE_ID_USER:
			position = mUserPos;
			break;
		default:
			position = 0;
			break;
		}

		return position;
	}

	/**
	 * The zoom window's start, raised to the saved start while in long press.
	 */
	public int getStartTime() {
		return mInLongPress ? (mStartTime < mSaveStartTime ? mSaveStartTime
				: mStartTime) : mStartTime;
	}

	// Get time millis accroding handle id
	public int getTimeMillis(int handleId) {
		int time = 0;
		switch (handleId) {
		case HANDLE_ID_LEFT:
			time = mLeftTime;
			break;
		case HANDLE_ID_RIGHT:
			time = mRightTime;
			break;
		case HANDLE_ID_USER:
			time = mUserTime;
			break;
		default:
			break;
		}

		time = time > mEndTime ? mEndTime : time;

		return time;
	}

	/**
	 * Resets handle state and the formatter. The right handle starts at Integer.MAX_VALUE so its
	 * first clamp puts it at the track's end. Children are only created on the first call because
	 * setupUIComponents checks for null. mStartTime is left as it was.
	 */
	public void initDoubleSeekBar() {
		mEndTime = 0;
		mInLongPress = false;
		mPressedHandle = HANDLE_ID_NONE;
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
	}

	public boolean isLongPressing() {
		return mInLongPress;
	}

	/**
	 * Clamps the time to mStartTime..mEndTime, which during zoom is the window. With
	 * skipUpdateTime the masks are replaced, so only the play offset is rebuilt but all labels
	 * refresh; otherwise the play bit is added to both. The position moves on the next layout.
	 */
	public void moveUserHandleTo(int timeMs, boolean skipUpdateTime) {
		if (timeMs < mStartTime) {
			timeMs = mStartTime;
		} else if (timeMs > mEndTime) {
			timeMs = mEndTime;
		}
		mUserTime = timeMs;
		if (skipUpdateTime) {
			mChangeTimeToPos = HANDLE_ID_USER;
			mUpdateTimeText = HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER;
		} else {
			mUpdateTimeText |= HANDLE_ID_USER;
			mChangeTimeToPos |= HANDLE_ID_USER;
		}
		requestLayout();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * Gaining focus selects that trim handle for key moves. Losing focus ends any zoom and clears
	 * the selection.
	 */
	@Override
	public void onFocusChange(View view, boolean focused) {
		if (focused) {
			int viewId = view.getId();
			if (viewId == R.id.left_handle) {
				mPressedHandle = HANDLE_ID_LEFT;
			} else if (viewId == R.id.right_handle) {
				mPressedHandle = HANDLE_ID_RIGHT;
			}
		} else {
			endLongPress(true);
			mPressedHandle = HANDLE_ID_NONE;
		}
	}

	/**
	 * Acts only on key-down over a trim handle. Center or Enter toggles zoom mode. Arrow keys move
	 * the handle; while zoomed, the time is converted over the zoom window. Returning true
	 * consumes the key, so focus does not move on arrows that were handled.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		boolean hasEvent = false;
		int action = event.getAction();
		int viewId = view.getId();
		if (action == KeyEvent.ACTION_DOWN
				&& (viewId == R.id.left_handle || viewId == R.id.right_handle)) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (!mInLongPress) {
					startLongPress();
				} else {
					endLongPress(true);
				}
				return true;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				if (viewId == R.id.left_handle) {
					// Each key press moves the handle by 5 pixels plus half the handle width.
					// Example: with HANDLE_WIDTH 20 it moves 15 px. As with a drag, the time
					// follows and the selection stays within LONG_PRESS_DURATION.
					mLeftPos -= 5;
					mLeftPos -= HANDLE_WIDTH_HALF;
					mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);
					mLeftTime = getPosToTimeMillis(mLeftPos);
					mUpdateTimeText |= HANDLE_ID_LEFT;
					if (mRightTime - mLeftTime > LONG_PRESS_DURATION) {
						mRightTime = mLeftTime + LONG_PRESS_DURATION;
						mRightPos = getPosByTime(mRightTime);
						mRightPos = getValidPosition(HANDLE_ID_RIGHT,
								mRightPos);
						mUpdateTimeText |= HANDLE_ID_RIGHT;
					}
				} else if (viewId == R.id.right_handle) {
					mRightPos -= 5;
					mRightPos -= HANDLE_WIDTH_HALF;
					mRightPos = getValidPosition(HANDLE_ID_RIGHT,
							mRightPos);
					mRightTime = getPosToTimeMillis(mRightPos);
					mUpdateTimeText |= HANDLE_ID_RIGHT;
				}
				hasEvent = true;
				requestLayout();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// Moving the left handle right only shrinks the selection, so the 15000 ms limit
				// is not checked here.
				if (viewId == R.id.left_handle) {
					mLeftPos += 5;
					mLeftPos += HANDLE_WIDTH_HALF;
					mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);
					mLeftTime = getPosToTimeMillis(mLeftPos);
					mUpdateTimeText |= HANDLE_ID_LEFT;
				} else if (viewId == R.id.right_handle) {
					mRightPos += 5;
					mRightPos += HANDLE_WIDTH_HALF;
					mRightPos = getValidPosition(HANDLE_ID_RIGHT,
							mRightPos);
					mRightTime = getPosToTimeMillis(mRightPos);
					mUpdateTimeText |= HANDLE_ID_RIGHT;
					if (mRightTime - mLeftTime > LONG_PRESS_DURATION) {
						mLeftTime = mRightTime - LONG_PRESS_DURATION;
						mLeftPos = getPosByTime(mLeftTime);
						mLeftPos = getValidPosition(HANDLE_ID_LEFT,
								mLeftPos);
						mUpdateTimeText |= HANDLE_ID_LEFT;
					}
				}
				hasEvent = true;
				requestLayout();
				break;
			default:
				break;
			}
		}

		return hasEvent;
	}

	/**
	 * A size change rebuilds every offset from its time and refreshes every label. Each listener
	 * update from here passes fromUser true, whether it came from touch, a key or code.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (changed) {
			mChangeTimeToPos = HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER;
			mUpdateTimeText = HANDLE_ID_LEFT | HANDLE_ID_RIGHT | HANDLE_ID_USER;
		}
		// Order matters here. The image container is laid out before the handles, since
		// layoutGrayScale reads mLinearLayout's bounds and drawing cache.
		// Children are placed in this view's own coordinates.
		layoutTimeText(0, 0, right - left, bottom - top);
		layoutImageContainer(0, 0, right - left, bottom - top);
		layoutHandles(0, 0, right - left, bottom - top);
		if ((mUpdateTimeText & HANDLE_ID_LEFT) == HANDLE_ID_LEFT
				|| (mUpdateTimeText & HANDLE_ID_RIGHT) == HANDLE_ID_RIGHT
				|| (mUpdateTimeText & HANDLE_ID_USER) == HANDLE_ID_USER) {
			updateTimeTextAndSendListener(mUpdateTimeText, true);
			mUpdateTimeText = 0;
		}
	}

	/**
	 * Only the width spec's size is used, whatever its mode; children are not measured here, and
	 * the labels measure themselves in layoutTimeText.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int changeWidth = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(changeWidth, LAYOUT_HEIGHT);
	}

	/**
	 * Registered on the three handle views, so event coordinates are relative to the touched
	 * handle. A move adds the finger's distance from the handle's center; with a 20 px handle and
	 * the finger at x = 16 the handle shifts 6 px right. Any other view ends zoom and is not
	 * consumed.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean hasTouch = true;
		boolean hasTouchAction = false;

		int action = event.getAction();
		int viewId = view.getId();

		if (viewId == R.id.left_handle || viewId == R.id.right_handle) {
			hasTouchAction = true;
		} else if (viewId == R.id.user_handle) {
			hasTouchAction = false;
		} else {
			endLongPress(true);
			return false;
		}

		switch (action & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// A second handle cannot be grabbed while one is already pressed.
			if (mPressedHandle != HANDLE_ID_NONE) {
				return false;
			}
			if (viewId == R.id.left_handle) {
				mPressedHandle = HANDLE_ID_LEFT;
				mIvLeftHandle.setPressed(true);
				setUpdateTimeField(HANDLE_ID_LEFT);
			} else if (viewId == R.id.right_handle) {
				mPressedHandle = HANDLE_ID_RIGHT;
				mIvRightHandle.setPressed(true);
			} else if (viewId == R.id.user_handle) {
				if (mUserHandleMode == USER_HANDLE_NORMAL) {
					mPressedHandle = HANDLE_ID_USER;
				} else if (mUserHandleMode == USER_HANDLE_PROGRESS) {
					onStartTrackingTouch();
				}
				setUpdateTimeField(HANDLE_ID_USER);
			} else {
				hasTouch = false;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (viewId == R.id.user_handle) {
				// The play handle is not clamped here; layoutHandles clamps it and derives
				// mUserTime from the result.
				mUserPos += Math.round(event.getX()) - HANDLE_USER_WIDTH_HALF;
				mUpdateTimeText |= HANDLE_ID_USER;
			} else if (viewId == R.id.left_handle) {
				mLeftPos += Math.round(event.getX()) - HANDLE_WIDTH_HALF;
				mLeftPos = getValidPosition(HANDLE_ID_LEFT, mLeftPos);
				mLeftTime = getPosToTimeMillis(mLeftPos);
				mUpdateTimeText |= HANDLE_ID_LEFT;
				if (mRightTime - mLeftTime > LONG_PRESS_DURATION) {
					mRightTime = mLeftTime + LONG_PRESS_DURATION;
					mRightPos = getPosByTime(mRightTime);
					mRightPos = getValidPosition(HANDLE_ID_RIGHT,
							mRightPos);
					mUpdateTimeText |= HANDLE_ID_RIGHT;
				}
			} else if (viewId == R.id.right_handle) {
				mRightPos += Math.round(event.getX()) - HANDLE_WIDTH_HALF;
				mRightPos = getValidPosition(HANDLE_ID_RIGHT,
						mRightPos);
				mRightTime = getPosToTimeMillis(mRightPos);
				mUpdateTimeText |= HANDLE_ID_RIGHT;
				if (mRightTime - mLeftTime > LONG_PRESS_DURATION) {
					mLeftTime = mRightTime - LONG_PRESS_DURATION;
					mLeftPos = getPosByTime(mLeftTime);
					mLeftPos = getValidPosition(HANDLE_ID_LEFT,
							mLeftPos);
					mUpdateTimeText |= HANDLE_ID_LEFT;
				}
			}
			requestLayout();
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (viewId == R.id.left_handle || viewId == R.id.right_handle) {
				endLongPress(true);
				mIvLeftHandle.setPressed(false);
				mIvRightHandle.setPressed(false);
			} else if (viewId == R.id.user_handle) {
				if (mUserHandleMode == USER_HANDLE_PROGRESS) {
					onStopTrackingTouch();
				}
			}
			// Cleared for every handle on release, so the next touch down is accepted.
			mPressedHandle = HANDLE_ID_NONE;
			break;

		default:
			hasTouch = false;
			break;
		}

		// Long press detection applies to the trim handles only
		if (hasTouchAction) {
			switch (action) {

			case MotionEvent.ACTION_DOWN:
				mLastMotionY = event.getY();
				mHasPerformedLongPress = false;
				if (viewId == R.id.left_handle) {
					mLastMotionX = mLeftPos;
				} else if (viewId == R.id.right_handle) {
					mLastMotionX = mRightPos;
				}
				postCheckForLongClick(LONGPRESS_DELAY_OFFSET);
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (!mHasPerformedLongPress) {
					removeLongPressCallback();
				}
				break;

			case MotionEvent.ACTION_MOVE: {
				float curX = event.getX();
				float curY = event.getY();
				// For trim handles the handle's offset is compared to its value at touch down,
				// because the finger stays still relative to the moving handle.
				if (viewId == R.id.left_handle) {
					curX = mLeftPos;
				} else if (viewId == R.id.right_handle) {
					curX = mRightPos;
				}

				int differenceX = Math.abs((int) (mLastMotionX - curX));
				int differenceY = Math.abs((int) (mLastMotionY - curY));

				// Moving past the touch slop on either axis cancels the pending long press; once
				// zoom has begun, further moves leave it alone.
				if ((differenceX < mTouchSlop && differenceY < mTouchSlop)
						|| mHasPerformedLongPress) {
					break;
				}
				removeLongPressCallback();
				break;
			}

			default:
				break;
			}
		}
		return hasTouch;
	}

	@Override
	public boolean performLongClick() {
		startLongPress();
		return true;
	}

	/**
	 * Resets to a selection from mStartTime lasting at most 15000 ms and puts the play handle at
	 * the start; e.g. range 0..40000 gives 0..15000, and range 0..10000 gives 0..10000. Offsets,
	 * labels and the overlay are rebuilt on the next layout.
	 */
	public void refreshDisplay() {
		mInLongPress = false;

		mLeftTime = mStartTime;
		mRightTime = mEndTime;
		mRightTime = mLeftTime + LONG_PRESS_DURATION;
		if (mRightTime > mEndTime) {
			mRightTime = mEndTime;
		}
		mUserTime = mStartTime;
		mChangeTimeToPos = HANDLE_ID_USER | HANDLE_ID_RIGHT | HANDLE_ID_LEFT;
		mUpdateTimeText = HANDLE_ID_USER | HANDLE_ID_RIGHT | HANDLE_ID_LEFT;
		setUserHandleMode(USER_HANDLE_NORMAL);
		mInitGrayScale = false;
		requestLayout();
	}

	/**
	 * Stores times only, with no layout request, so offsets update on the next layout. The left
	 * time is reported to the listener the next time the left label refreshes.
	 */
	public void restoreHandleState(int leftTime, int rightTime, int lastTime) {
		mLeftTime = leftTime;
		mRightTime = rightTime;
		mUserTime = lastTime;
		mRestoreCurrentTime = true;
		mChangeTimeToPos = HANDLE_ID_USER | HANDLE_ID_RIGHT | HANDLE_ID_LEFT;
	}

	/**
	 * Only stores the value; offsets do not follow until something rebuilds them from times, such
	 * as refreshDisplay or a size change.
	 */
	public void setEndTime(int endTime) {
		mEndTime = endTime;
	}

	/**
	 * Handle IDs other than left and right are ignored, as in setNextFocusUpId.
	 */
	public void setNextFocusDownId(int handleId, int id) {
		switch (handleId) {
		case HANDLE_ID_LEFT:
			mIvLeftHandle.setNextFocusDownId(id);
			break;
		case HANDLE_ID_RIGHT:
			mIvRightHandle.setNextFocusDownId(id);
			break;
		}
	}

	public void setNextFocusUpId(int handleId, int id) {
		switch (handleId) {
		case HANDLE_ID_LEFT:
			mIvLeftHandle.setNextFocusUpId(id);
			break;
		case HANDLE_ID_RIGHT:
			mIvRightHandle.setNextFocusUpId(id);
			break;
		}
	}

	public void setOnDoubleSeekBarListener(OnDoubleSeekBar_Listener listener) {
		mListener = listener;
	}

	public void setStartTime(int startTime) {
		mStartTime = startTime;
	}

	public void setUpdateTimeField(int field) {
		mUpdateTimeField = field;
	}

	/**
	 * DISABLE sets the play handle to GONE, and layoutHandles stops placing it; unknown modes are
	 * stored without changing visibility.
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
	 * Posted by postCheckForLongClick; it runs on the handler's thread once the delay passes
	 * without being removed.
	 */
	private class CheckForLongPress implements Runnable {

		@Override
		public void run() {
			if (performLongClick()) {
				mHasPerformedLongPress = true;
			}
		}
	}
}
