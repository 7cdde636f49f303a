package unnamed;

import android.util.Log;
import android.view.View;

/**
 * Forwards a click to the callback together with the position fixed at construction.
 */
public class PositionClickListener implements View.OnClickListener {

	private int position;
	private ItemClickCallback callback;

	public PositionClickListener(ItemClickCallback cb, int function) {
		this.position = function;
		this.callback = cb;
	}

	@Override
	public void onClick(View v) {
		Log.d("onClick","clicked");
		callback.onItemClick2(v, position);		
	}

}
