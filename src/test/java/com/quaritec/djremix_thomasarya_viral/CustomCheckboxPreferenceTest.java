/*
 * Checks under Robolectric that binding a CustomCheckboxPreference through a PreferenceViewHolder
 * puts its title into the layout's title view and lifts the one-line limit that the layout starts
 * with.
 */
package com.quaritec.djremix_thomasarya_viral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void longTitleIsNoLongerSingleLine() {
        Context context = RuntimeEnvironment.getApplication();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title too long for one line of a preference screen, so it wraps");
        // Bound as a preference screen binds it: its own layout in a holder
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = view.findViewById(android.R.id.title);
        // The freshly inflated layout caps the title at one line, and this is the state that
        // binding has to change.
        assertEquals(1, title.getMaxLines());

        // The holder wraps the inflated view directly, so onBindViewHolder runs with no list or
        // preference screen around it.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        assertEquals(preference.getTitle(), title.getText().toString());
        // Any count above one passes, so the test does not fix how many lines the title may take.
        assertTrue(title.getMaxLines() > 1);
    }
}
