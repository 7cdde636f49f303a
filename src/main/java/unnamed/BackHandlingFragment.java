package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

/**
 * Base for fragments that take back presses. The host activity must implement
 * BackHandlerInterface.
 */
public abstract class BackHandlingFragment extends Fragment {
	protected BackHandlerInterface backHandlerInterface;

	public interface BackHandlerInterface {
		public void setSelectedFragment(BackHandlingFragment backHandlingFragment);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Checked in onCreate so a wrong host fails before onStart dereferences
		// backHandlerInterface.
		if (!(getActivity() instanceof BackHandlerInterface)) {
			throw new ClassCastException(
					"Hosting activity must implement BackHandlerInterface");
		} else {
			backHandlerInterface = (BackHandlerInterface) getActivity();
		}
	}

	/**
	 * Lets the fragment handle a back press; returns true if it was handled.
	 */
	public abstract boolean handleBackPress();

	/**
	 * Registers this fragment with the hosting activity as the selected one
	 * while it is started.
	 */
	@Override
	public void onStart() 
	{
		super.onStart();
		
		Log.w("firmware file","current fragment is:"+this.toString());
		backHandlerInterface.setSelectedFragment(this);
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		Log.w("firmware file","current fragment is not visible");
		// Cleared on stop so the host keeps no selection pointing at a stopped fragment.
		backHandlerInterface.setSelectedFragment(null);
	}

	@Override
	public void setArguments(Bundle bundle) {
		super.setArguments(bundle);
	}
}
