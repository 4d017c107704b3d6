/*
 * Checks the generated bindings for the three widget_working layouts. Inflating each must give a
 * binding whose progressBar1 field is the very view found by id in its root, and binding a root
 * without that view must throw a NullPointerException that names the missing id.
 */
package com.melvoto.android.mousehunt.databinding;

import static com.melvoto.android.mousehunt.TestHost.context;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.melvoto.android.mousehunt.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetWorkingBindingTest {

    @Test
    public void eachBindingInflatesItsLayoutAndHoldsTheProgressBar() {
        LayoutInflater inflater = LayoutInflater.from(context());
        WidgetWorkingBinding regular = WidgetWorkingBinding.inflate(inflater);
        WidgetWorkingSmallBinding small = WidgetWorkingSmallBinding.inflate(inflater);
        WidgetWorkingTinyBinding tiny = WidgetWorkingTinyBinding.inflate(inflater);
        assertSame(regular.progressBar1, regular.getRoot().findViewById(R.id.progressBar1));
        assertSame(small.progressBar1, small.getRoot().findViewById(R.id.progressBar1));
        assertSame(tiny.progressBar1, tiny.getRoot().findViewById(R.id.progressBar1));
    }

    @Test
    public void bindingARootWithoutTheProgressBarNamesTheMissingView() {
        // An empty RelativeLayout holds no view with the progressBar1 id.
        NullPointerException missing = assertThrows(NullPointerException.class,
                () -> WidgetWorkingBinding.bind(new RelativeLayout(context())));
        // Both sides are interned, so assertSame passes only when the message equals the literal,
        // character for character.
        assertSame("Missing required view with ID: com.melvoto.android.mousehunt:id/progressBar1",
                missing.getMessage().intern());
    }
}
