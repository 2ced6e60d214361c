/*
 * One measure pass of the root lays out every child. Each view's measured width and height are
 * then read back by id and compared with the size its constraints must give.
 */
package com.rennonor.lagubarat.terbaruoffline;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates layout/aspect_ratio_example.xml (a 200x100 image in each AspectRatioImageView),
 * measures it 400 wide and prints the size each view takes. Also the README's example.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void sizesFollowTheImageRatioAndTheAncestorCap() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication())
                .inflate(R.layout.aspect_ratio_example, null);
        // Exactly 400 wide with no height limit, so every height comes from the views and the
        // layout, not from this call.
        root.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertSize(root, R.id.aspect_width, "width adjusting in 300 of width", 300, 150);
        assertSize(root, R.id.aspect_height, "height adjusting in 150 of height", 300, 150);
        assertSize(root, R.id.aspect_both, "both adjusting in 300x300", 300, 150);
        assertSize(root, R.id.aspect_no_image, "no image in 120x80", 120, 80);
        // The capped view keeps the image's 2:1 ratio at half of the 400 ancestor width: 200 by
        // 100.
        assertSize(root, R.id.aspect_capped, "both in 400x400, ancestor 400 with width ratio 0.5", 200, 100);
    }

    private static void assertSize(View root, int id, String name, int width, int height) {
        View view = root.findViewById(id);
        System.out.println(name + ": " + view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
        // Comparing "WxH" strings reports both dimensions in one failure message.
        assertEquals(name, width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }
}
