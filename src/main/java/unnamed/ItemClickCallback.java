/*
 * Receives a clicked row's view and its list position.
 */
package unnamed;

import android.view.View;

public interface ItemClickCallback {
	void onItemClick(View v, int position);
}
