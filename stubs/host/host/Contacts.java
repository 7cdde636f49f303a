/*
 * Stand-in for the phone's contacts provider: answers PhoneLookup queries from the contacts
 * added to it.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.HashMap;
import java.util.Map;

public class Contacts extends ContentProvider {
	private final Map<String, String> names = new HashMap<String, String>();

	public void add(String number, String name) {
		names.put(number, name);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Projection, selection and sort order are ignored and only DISPLAY_NAME comes back,
		// whereas the phone's provider serves the projection asked for.
		MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME });
		String name = names.get(uri.getLastPathSegment());
		if (name != null)
			cursor.addRow(new Object[] { name });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
