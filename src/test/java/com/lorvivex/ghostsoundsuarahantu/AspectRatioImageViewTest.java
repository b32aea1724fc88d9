/*
 * Inflates the aspect_ratio_test layout fresh before each test, then measures the whole layout at
 * exactly 800x800. Each test checks the measured size of one AspectRatioImageView, picked by id,
 * which has a 200x100 (2:1) drawable. The id decides which side is derived: height from width,
 * width from height, both fitted, or width bounded by a parent found by id.
 */
package com.lorvivex.ghostsoundsuarahantu;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private View root;

    @Before
    public void inflate() {
        // Inflating with no parent leaves the root's own layout params unapplied; its size comes
        // from the exact specs in measured.
        root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.aspect_ratio_test, null);
    }

    /** Gives the view a 200x100 drawable, then measures the layout inside an 800x800 window. */
    private AspectRatioImageView measured(int id, boolean withDrawable) {
        AspectRatioImageView view = root.findViewById(id);
        if (withDrawable) {
            ShapeDrawable drawable = new ShapeDrawable();
            drawable.setIntrinsicWidth(200);
            drawable.setIntrinsicHeight(100);
            view.setImageDrawable(drawable);
        }
        // EXACTLY fixes the root at 800px in both directions, whatever the layout asks.
        int spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        root.measure(spec, spec);
        return view;
    }

    @Test
    public void heightFollowsWidth() {
        AspectRatioImageView view = measured(R.id.height_from_width, true);
        // The view gets 400px of width, and the 2:1 drawable gives a height of 400 / 2 = 200.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        AspectRatioImageView view = measured(R.id.width_from_height, true);
        // The view gets 300px of height, so the width becomes 300 * 2 = 600.
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void bothSidesFitInsideTheBounds() {
        AspectRatioImageView view = measured(R.id.both, true);
        // Both sides are derived, but the 2:1 result must fit its bounds, so it comes out at
        // 400x200.
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void parentFoundByIdBoundsTheWidthByItsRatio() {
        // half of the 400px parent leaves 200px, so the height is 100
        AspectRatioImageView view = measured(R.id.bounded, true);
        assertEquals(400, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void withoutDrawableTheViewMeasuresAsAPlainImageView() {
        AspectRatioImageView view = measured(R.id.height_from_width, false);
        assertEquals(400, view.getMeasuredWidth());
        // With no drawable there is no ratio, so the height stays the 0 that a plain ImageView
        // measures.
        assertEquals(0, view.getMeasuredHeight());
    }
}
