/*
 * An ImageView that resizes one or both of its sides while it is measured, so the drawn image
 * keeps its drawable's intrinsic proportions. The room it has is the size from each incoming
 * measure spec minus padding. That room can be capped by an ancestor with a configured id, scaled
 * by the width and height ratios. The resulting sizes go to ImageView's own measuring as EXACTLY
 * specs. All settings are read once from styled attributes in the constructor and kept in final
 * fields.
 */
package com.rennonor.lagubarat.terbaruoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * -1 means no ancestor cap. Otherwise the parent chain is walked upward until a view with this
	 * id is found.
	 */
	private final int parentId;
	/**
	 * These are fractions of the ancestor's size. When both stay at 1, the ancestor is never
	 * looked up, even if a parentId is set.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	/**
	 * Constructor for normal layout inflation
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		// Passing defStyle 0 means only the XML attributes and the theme supply values.
		this(context, attrs, 0);
	}
	
	/**
	 * Constructor for layout inflation with style
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Obtain the attribute values from attrs.xml
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjust is a bit set: bit 1 enables width adjustment and bit 2 enables height, so 3
		// enables both. The default of 0 enables neither.
		this.adjustWidth = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
		this.adjustHeight = ((typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		// Recycling must come after every read, because the TypedArray can't be used once it is
		// returned.
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        
        // Calculate the remaining width and height taking into account padding
        double newWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        // Only the size of each spec counts, not its mode. For example, a width spec of 500 with
        // 20 padding on each side leaves 460.
        double newHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        
        // Check if we need to take into account the parent sizing
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
        	View parent = (View)this.getParent();
        	while (parent != null) {
        		if (parent.getId() == parentId) {
        			ViewGroup.LayoutParams params = parent.getLayoutParams();
        			if (params != null) {
        				double parentWidth, parentHeight;
        				// A fixed layout size (>0) wins over the measured size. MATCH_PARENT and
        				// WRAP_CONTENT are negative, so they fall back to the ancestor's last
        				// measured size.
        				if (params.width > 0) {
        					parentWidth = params.width;
        				} else {
        					parentWidth = parent.getMeasuredWidth();
        				}
        				// For example, an ancestor 1000 wide with widthRatio 0.5 and 40 padding
        				// gives a cap of 460.
        				parentWidth = parentWidth * widthRatio - paddingWidth;
        				if (params.height > 0) {
        					parentHeight = params.height  * heightRatio - paddingHeight;
           				} else {
        					parentHeight = parent.getMeasuredHeight()  * heightRatio - paddingHeight;
        				}
        				// A cap can only shrink the room. A non-positive cap, such as one from a
        				// measured size of 0, is ignored.
        				if (parentWidth > 0 && newWidthSize > parentWidth) {
        					newWidthSize = parentWidth;
        				}
        				if (parentHeight > 0 && newHeightSize > parentHeight) {
        					newHeightSize = parentHeight;
        				}
        			}
        			// The walk stops at the first matching ancestor. If none matches, the room
        			// stays uncapped.
        			break;
        		}
        		parent = (View)parent.getParent();
        	}
        }
        
        Drawable d = this.getDrawable();

		if (d != null) {
			double w, h;
			if (adjustWidth && adjustHeight) {
				// Calculate a scaling factor that will ensure that
				// everything fits
				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();
				if (w > 0 && h > 0) {
					// For example, an intrinsic 200x100 with room 460x300 gives ratioW 2.3 and
					// ratioH 3. The smaller ratio, 2.3, yields 460x230 before padding is added
					// back and +0.5 rounds.
					double ratioW = Math.abs(newWidthSize / w);
					double ratioH = Math.abs(newHeightSize / h);
					double ratio = Math.min(ratioW, ratioH);
					w *= ratio;
					h *= ratio;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + paddingWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, and they keep the normal
					// ImageView measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// Derive the height from the available width
				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();
				if (w > 0) { 
					// With 460 of width and an intrinsic 200x100, h becomes 230. The width spec
					// itself passes through unchanged, so any ancestor cap on width affects only
					// the height here.
					h = newWidthSize * h / w;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// Derive the width from the available height
				w = d.getIntrinsicWidth();
				h = d.getIntrinsicHeight();
				if (h > 0) {
					// This mirrors the width case. The height spec passes unchanged and only the
					// width is forced.
					w = newHeightSize * w / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(w + 0.5) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// Adjust in neither direction
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// Drawable is not available
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
