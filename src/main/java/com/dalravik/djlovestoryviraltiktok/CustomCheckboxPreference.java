/*
 * Lets a checkbox preference's title wrap over several lines by turning off single-line mode on
 * its title view each time a row is bound.
 */
package com.dalravik.djlovestoryviraltiktok;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CheckBoxPreference} whose title may wrap onto several lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // The title view is looked up by its platform id after the superclass has bound it. Rows
        // without that view are left unchanged, and because row views are recycled, the setting is
        // applied again on every bind.
        TextView textView = (TextView) holder.findViewById(android.R.id.title);
        if (textView != null)
            textView.setSingleLine(false);
    }
}
