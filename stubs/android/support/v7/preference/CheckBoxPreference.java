/*
 * Stand-in for the Android Support Library's (v7) CheckBoxPreference, which no registry here serves:
 * the framework's android.preference.CheckBoxPreference creates and binds the view (title, summary,
 * checkbox); once it has bound it, onBindViewHolder runs with that view.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("deprecation")
public class CheckBoxPreference extends android.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBoxPreference(Context context) {
        super(context);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // A new holder wraps the view on every bind; the library recycles its holders.
        onBindViewHolder(new PreferenceViewHolder(view));
    }

    /**
     * The framework has bound the view already; subclasses add to it here.
     */
    public void onBindViewHolder(PreferenceViewHolder holder) {
    }
}
