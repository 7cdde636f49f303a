/*
 * Turns a plain view click into an ItemClickCallback call, passing the position that was fixed
 * when the listener was built.
 */
package unnamed;

import android.util.Log;
import android.view.View;

public class PositionClickListener implements View.OnClickListener {

	private int position;
	private ItemClickCallback callback;

	public PositionClickListener(ItemClickCallback callback, int position) {
		this.position = position;
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		Log.d("onClick","clicked");
		callback.onItemClick(v, position);		
	}

}
