package cn.vellara.driverapp.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A track with a text and a round thumb. The driver drags the thumb to the right end to confirm;
 * let go earlier and it springs back. The text comes from android:text in the layout or setText.
 */
public class SlideButton extends View {

    public interface OnUnLockListener {
        public void setUnLocked(boolean isUnlocked);
    }

    private OnUnLockListener mListener;
    private Paint mTrackPaint;
    private Paint mThumbPaint;
    private Paint mTextPaint;
    private Paint mArrowPaint;
    private String mText = "";
    /**
     * Left edge of the thumb, from 0 to getWidth() - getHeight().
     */
    private float mThumbX = 0;
    /**
     * Where the finger touched inside the thumb, so the thumb does not jump under it.
     */
    private float mTouchOffset;
    private boolean mDragging = false;
    private boolean mUnlocked = false;

    public SlideButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        if (text != null) {
            mText = text.toString();
        }

        mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTrackPaint.setColor(0xFFDDDDDD);
        mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mThumbPaint.setColor(0xFFD64526);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xFF363636);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
                getResources().getDisplayMetrics()));
        mArrowPaint = new Paint(mTextPaint);
        mArrowPaint.setColor(0xFFFFFFFF);
    }

    public void setOnUnLockListener(OnUnLockListener listener) {
        mListener = listener;
    }

    public void setText(int resId) {
        mText = getContext().getString(resId);
        invalidate();
    }

    /**
     * Puts the thumb back at the start so the button can be slid again.
     */
    public void reset() {
        mThumbX = 0;
        mDragging = false;
        mUnlocked = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets a 56 dp high track.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56,
                getResources().getDisplayMetrics());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        float r = h / 2;
        canvas.drawRoundRect(new RectF(0, 0, w, h), r, r, mTrackPaint);
        float textY = r - (mTextPaint.ascent() + mTextPaint.descent()) / 2;
        canvas.drawText(mText, w / 2, textY, mTextPaint);
        canvas.drawOval(new RectF(mThumbX, 0, mThumbX + h, h), mThumbPaint);
        canvas.drawText(">", mThumbX + r, textY, mArrowPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float max = getWidth() - getHeight();
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a slide.
                if (mUnlocked || x < mThumbX || x > mThumbX + getHeight()) {
                    return false;
                }
                mDragging = true;
                mTouchOffset = x - mThumbX;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    return false;
                }
                mThumbX = Math.max(0, Math.min(max, x - mTouchOffset));
                if (mThumbX >= max) {
                    // Reached the end: the listener fires once, until reset.
                    mDragging = false;
                    mUnlocked = true;
                    invalidate();
                    if (mListener != null) {
                        mListener.setUnLocked(true);
                    }
                    return true;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    return false;
                }
                mDragging = false;
                mThumbX = 0;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
