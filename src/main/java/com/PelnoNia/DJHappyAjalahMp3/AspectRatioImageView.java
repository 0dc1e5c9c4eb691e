/*
 * An ImageView that can resize itself to keep its drawable's proportions, optionally capped by a
 * fraction of an enclosing ancestor's size. The constructor reads a flag bitmask, a reference view
 * id and two ratios from styled attributes once, and onMeasure uses them on every pass. onMeasure
 * first takes the content area (spec size minus padding), then shrinks it to the reference
 * ancestor's scaled size, then derives one or both dimensions from the drawable's intrinsic aspect
 * ratio. Whenever a dimension cannot be derived it falls back to ImageView's normal measuring with
 * the original specs.
 */
package com.PelnoNia.DJHappyAjalahMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
	extends ImageView
{

// Private Instance Variables
	private final boolean adjustHeight;
	private final boolean adjustWidth;
	private final int referenceViewId;
	private final double widthRatio;
	private final double heightRatio;
	
// Constructors
	public AspectRatioImageView(
		Context context,
		AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(
		Context context,
		AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
		final TypedArray ta =
			context.obtainStyledAttributes(
				attrs, AppResources.StyleableAttrs.AspectRatioImageView, defStyle, 0);
		// Flag 1 adjusts the height, flag 2 adjusts the width
		this.adjustHeight =
			(ta.getInt(0, 0) & 1) == 1;
		this.adjustWidth =
			(ta.getInt(0, 0) & 2) == 2;
		// A value of -1 means no reference view, and onMeasure then skips the ancestor limit
		// entirely.
		this.referenceViewId = ta.getResourceId(2, -1);
		// Both ratios default to 1.0, and when both stay at 1.0 onMeasure skips the ancestor limit
		// even if a reference id is set.
		this.widthRatio = ta.getFloat(3, 1.0f);
		this.heightRatio = ta.getFloat(1, 1.0f);
		ta.recycle();
	}

// Overridden Super Methods
	@Override
	protected void onMeasure(
		int widthMeasureSpec,
		int heightMeasureSpec)
	{
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingWidth = (getPaddingLeft() + getPaddingRight());
		final int paddingHeight = (getPaddingTop() + getPaddingBottom());
		
		// Content-area sizes are kept as doubles so the aspect arithmetic below rounds only once,
		// when the final specs are built.
		double adjustedWidth =
			(MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
		double adjustedHeight =
			(MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);
		
		if ((referenceViewId != -1) &&
			((widthRatio != 1.0) || (heightRatio != 1.0)))
		{
			// Walk up the view hierarchy to the reference view and limit the size by it
			ViewParent viewParent = getParent();
			// Only ancestors are searched, nearest first, and the loop stops at the first one
			// whose id matches; if none matches, no limit is applied.
			while (viewParent instanceof View)
			{
				View view = (View)viewParent;
				
				if (view.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
					if (layoutParams != null)
					{
						// A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
						// are negative constants, so those fall back to the ancestor's last
						// measured width.
						final int referenceViewWidth =
							((layoutParams.width > 0) ?
								layoutParams.width :
								view.getMeasuredWidth());

						final int referenceViewHeight =
							((layoutParams.height > 0) ?
								layoutParams.height :
								view.getMeasuredHeight());

						// Example: reference width 1000, widthRatio 0.5, horizontal padding 20
						// gives 480, so a 700-pixel content width is cut to 480.
						final double scaledWidth =
							((referenceViewWidth * widthRatio) - paddingWidth);
						
						final double scaledHeight =
							((referenceViewHeight * heightRatio) - paddingHeight);
						
						// The cap only ever shrinks the available size, and a non-positive scaled
						// size (ratio times size not exceeding the padding) is ignored.
						if ((scaledWidth > 0.0) &&
							(adjustedWidth > scaledWidth))
						{
							adjustedWidth = scaledWidth;
						}
						
						if ((scaledHeight > 0.0) &&
							(adjustedHeight > scaledHeight))
						{
							adjustedHeight = scaledHeight;
						}
					}
					// The search ends at the matching ancestor even when it has no layout params,
					// so no limit applies in that case.
					break;
				}
				viewParent = view.getParent();
			}
		}
		
		Drawable drawable = getDrawable();
		
		if (drawable != null)
		{
			if (adjustHeight &&
				adjustWidth)
			{
				final double drawableWidth =
					((double)drawable.getIntrinsicWidth());
				
				final double drawableHeight =
					((double)drawable.getIntrinsicHeight());
				
				// Drawables without an intrinsic size report -1, so this guard sends them to the
				// default measuring path.
				if ((drawableWidth > 0.0) &&
					(drawableHeight > 0.0))
				{
					final double scaleWidth =
						(adjustedWidth / drawableWidth);
					
					final double scaleHeight =
						(adjustedHeight / drawableHeight);
					
					// The smaller scale fits the whole drawable inside the box; Math.abs makes a
					// negative available size (padding larger than the spec) count by its
					// magnitude.
					final double scale =
						Math.min(Math.abs(scaleWidth), Math.abs(scaleHeight));
					
					// Example: box 480x800 and drawable 200x100 give scales 2.4 and 8.0, so 2.4
					// wins and the view becomes 480x240 plus padding; adding 0.5 before the int
					// cast rounds to the nearest pixel.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							((int)(((drawableWidth * scale) + 0.5)) +
								paddingWidth),
							MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(
							((int)(((drawableHeight * scale) + 0.5)) +
								paddingHeight),
							MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}		
			}
			else if (adjustHeight)
			{
				final double drawableWidth =
					((double)drawable.getIntrinsicWidth());
				
				final double drawableHeight =
					((double)drawable.getIntrinsicHeight());
				
				if (drawableWidth > 0.0)
				{
					// Height follows width: 480 of content width and a 200x100 drawable give
					// 480*100/200 = 240 plus vertical padding, while the width spec passes through
					// unchanged.
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(
							(int)(0.5 +
								((adjustedWidth * drawableHeight) /
									drawableWidth)) + paddingHeight,
							MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustWidth)
			{
				final double drawableWidth =
					((double)drawable.getIntrinsicWidth());
				
				final double drawableHeight =
					((double)drawable.getIntrinsicHeight());
				
				if (drawableHeight > 0)
				{
					// Width follows height in the same way, e.g. 300 of content height and a
					// 200x100 drawable give 600 plus horizontal padding.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(
							(int)(0.5 +
								((adjustedHeight * drawableWidth) /
									drawableHeight)) + paddingWidth,
							MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}		
			else
			{
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}		
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}		
	}

}
