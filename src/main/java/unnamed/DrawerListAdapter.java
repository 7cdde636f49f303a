/*
 * Supplies the rows of a drawer list. Each row is a drawer_list_item view that shows
 * labels[position] as its title and iconIds[position] as its icon. The row count comes from labels
 * alone.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarex.kairoswatches.R;

public class DrawerListAdapter extends BaseAdapter{
	Context context;
	String[] labels;
	String[] subtitles;
	String[] extras;
	int[] iconIds;
	LayoutInflater inflater;
	/**
	 * Static, so each new adapter reassigns it for every instance.
	 */
	public static SharedPreferences devicePrefs;
	public DrawerListAdapter(Context context, String[] labels,String[] subtitles, int[] iconIds,String[] extras) {
		super();
		this.context = context;
		this.labels = labels;
		this.subtitles = subtitles;
		this.iconIds = iconIds;
		this.extras=extras;
		 devicePrefs= context.getSharedPreferences("kairosPairedDevice", Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		// iconIds must have at least this many entries, or getView throws for the last rows.
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The parent only supplies layout parameters (attach is false), because the list view
		// attaches the row itself.
		View v = inflater.inflate(R.layout.drawer_list_item, parent, false);
		TextView title = (TextView) v.findViewById(R.id.title);
		ImageView icon=  (ImageView) v.findViewById(R.id.icon);
		title.setText(labels[position]);
		icon.setImageResource(iconIds[position]);

		return v;  // returning the element which we have to display
	}

}
