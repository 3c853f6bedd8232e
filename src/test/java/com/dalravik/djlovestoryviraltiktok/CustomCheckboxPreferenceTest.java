/*
 * Checks that CustomCheckboxPreference's title is not limited to one line once the view is bound
 * through the deprecated Preference.getView path.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    @SuppressWarnings("deprecation")
    public void titleWrapsWhenTheFrameworkBindsTheView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Track 1");

        // With a null convertView, getView creates a new view and binds the preference to it.
        View view = preference.getView(null, new FrameLayout(activity));

        TextView title = (TextView) view.findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
