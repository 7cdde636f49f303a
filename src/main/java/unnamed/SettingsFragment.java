/*
 * Builds the settings screen in code as a bare ListView backed by NotificationListAdapter, passing
 * it parallel arrays of labels, one shared icon and preference keys. refreshList hands over to the
 * adapter's pending-check logic, so it needs the adapter that onCreateView creates.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.rallarex.kairoswatches.R;

import java.util.Arrays;

/**
 * Notification settings: one checkbox per source the watch tells apart.
 */
public class SettingsFragment extends Fragment {
	/**
	 * Parallel to keys: row i shows names[i] and stores its choice under keys[i], so both arrays
	 * need the same length and order; index 10 is the weather row.
	 */
	static final String[] names = { "Messages", "Missed calls", "WhatsApp", "Facebook", "Email",
			"Twitter", "Others", "Calls", "Call pick-up", "Call hang-up", "Weather" };
	static final String[] keys = { "message_notification_key", "missed_call_notification_key",
			"whatsapp_notification_key", "facebook_notification_key", "email_notification_key",
			"twitter_notification_key", "others_notification_key", "new_call_notification_key",
			"call_pickup_notification_key", "call_hangup_notification_key", "weather_notification_key" };
	NotificationListAdapter listAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int[] icons = new int[names.length];
		// Every row uses the same icon.
		Arrays.fill(icons, R.drawable.kairos_icons_setting_sixteen);
		listAdapter = new NotificationListAdapter(getActivity(), names, icons, keys);
		ListView list = new ListView(getActivity());
		list.setAdapter(listAdapter);
		return list;
	}

	/**
	 * Called when the location settings came back enabled: checks the weather box again.
	 */
	public void refreshList() {
		// listAdapter stays null until onCreateView runs, so calling this earlier throws
		// NullPointerException.
		listAdapter.restorePendingCheck();
	}
}
