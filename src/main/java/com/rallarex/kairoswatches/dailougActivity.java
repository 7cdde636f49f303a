/*
 * Shows a full-screen, untitled dialog with the result of a watch firmware transfer, taking its
 * icon and wording from the extras of the intent that started it. Its one button just closes it.
 */
package com.rallarex.kairoswatches;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/*
 * Dialog showing the result of a firmware update.
 */
public class dailougActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window setup comes before super.onCreate and setContentView, because
		// requestWindowFeature must be called before content is added or it throws.
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		
		this.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dailoge_successful);
		TextView firstLineText = (TextView) findViewById(R.id.textUpdateSuccessful2);
		TextView titleText = (TextView) findViewById(R.id.textUpdateSuccessful);
		TextView secondLineText = (TextView) findViewById(R.id.textUpdateSuccessful3);
		ImageView resultImage = (ImageView) findViewById(R.id.imageUpdateSuccessful);

		// A missing bluetooth_connection_busy extra defaults to 1, which selects the success or
		// failure text; any other value shows Connection Denied. For example, an extra of 0 gives
		// the interrupted icon and the Connection Denied wording.
		int result = getIntent().getIntExtra("bluetooth_connection_busy", 1);
		if (result == 1) {
			Boolean successful = getIntent().getBooleanExtra("success_check",
					false);
			if (successful) {
				resultImage
						.setImageResource(R.drawable.kairos_icons_transfer_completed);
				titleText.setText("Update Successful");
				firstLineText.setText("Your watch has been successfully");
				secondLineText.setText("updated to Firmware Version "
						+ getIntent().getStringExtra("new_version"));
				// app_version defaults to 1, so unless the caller passes another value, the
				// versioned line set just above is replaced by one without a version number.
				if (getIntent().getIntExtra("app_version", 1) == 1)
					secondLineText.setText("updated to Firmware Version ");
			} else {
				resultImage
						.setImageResource(R.drawable.kairos_icons_transfer_interrupted);
				firstLineText.setText("Your watch firmware update was ");
				secondLineText.setText("unsuccessful. Please try again.");
				titleText.setText("Update Unsuccessful");
			}
		} else {
			resultImage
					.setImageResource(R.drawable.kairos_icons_transfer_interrupted);
			firstLineText.setText("Your watch seems already connected.");
			secondLineText.setText("Check watch connection. PLease try again");
			titleText.setText("Connection Denied");
		}

		Button dialogButton = (Button) findViewById(R.id.btnDailogeSuccessful);

		dialogButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
