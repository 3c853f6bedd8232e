/*
 * Stand-in for the Android Support Library's (v7) PreferenceViewHolder, which no registry here serves:
 * the view of a preference as the framework binds it; findViewById looks into that view.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
