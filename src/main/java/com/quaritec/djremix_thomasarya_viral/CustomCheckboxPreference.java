/*
 * A checkbox preference whose title can wrap over several lines when its row is bound, instead of
 * being kept to a single line.
 */
package com.quaritec.djremix_thomasarya_viral;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference {

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public final void onBindViewHolder(PreferenceViewHolder holder) {
        // The default binding runs first, so the multi-line setting is applied to the title after
        // the superclass has prepared the view.
        super.onBindViewHolder(holder);
        // The title is found by the platform id; a row layout without that view returns null and
        // is left unchanged.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null) textView.setSingleLine(false);
    }

}
