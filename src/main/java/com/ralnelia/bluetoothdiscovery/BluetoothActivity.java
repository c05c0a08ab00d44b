/*
 * Lets the user pick a Bluetooth discoverable duration and shows the time left as a ring and a
 * countdown. A tap while the button's tag is OFF opens a dialog for seconds (0 to MAX_SECONDS). An
 * accepted value goes to ensureBluetoothDiscoverability, which asks the system to make the device
 * discoverable, and onActivityResult then switches the screen on and starts a once-per-second
 * Runnable on the shared Handler. The dialog, the result handler and the Runnable share the fields
 * timeout, angle, progressAngle and isError. A tap while the tag is ON turns the adapter off and
 * resets the screen.
 */
package com.ralnelia.bluetoothdiscovery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.appszoom.appszoomsdk.AppsZoom;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ralnelia.bluetoothdiscovery.views.ProgressView;

public class BluetoothActivity extends Activity {
	private static final String ON_TAG = "ON";
	private static final String OFF_TAG = "OFF";

	/**
	 * One hour; it bounds the dialog's accepted range and so the longest countdown
	 * convertToMinutes must show.
	 */
	private static final int MAX_SECONDS = 60 * 60;

	private ProgressView progressView;

	private TextView timeRemainingText, bluetoothonMessage;

	private ImageButton bluetoothButton;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * timeout holds the seconds left while counting, angle the degrees added per second,
	 * progressAngle the degrees drawn so far; totalAngle is one full turn.
	 */
	private float timeout, angle = 0.0f, progressAngle = 0.0f,
			totalAngle = 360f;

	/**
	 * Set when the last dialog entry was rejected, so the next dialog shows the error and the
	 * earlier value.
	 */
	private boolean isError = false;

	private Handler handler = new Handler();

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// Each tick adds one step and takes one second off; with timeout 120, angle is 3, so
			// after 120 ticks progressAngle reaches 360 and the branch below shows the full ring
			// and the not-discoverable text.
			progressAngle += angle;
			timeout--;
			if (progressAngle >= totalAngle) {
				handler.removeCallbacks(runnable);
				handler.removeMessages(0);
				progressView.refresh(totalAngle);
				timeRemainingText.setText("Not discoverable");
				bluetoothonMessage.setText(getResources().getString(R.string.bluetooth_discovery_message));
			} else {
				timeRemainingText.setText(convertToMinutes((int) timeout));
				if (progressView != null)
					progressView.refresh(progressAngle);

				// Re-posting itself keeps the countdown going until the full turn,
				// enableDiscovery's OFF path or onDestroy removes it.
				handler.postDelayed(runnable, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth);
		setTitle(R.string.app_name);

		// Set ID
		bluetoothButton = findViewById(R.id.bluetoothBtn);
		progressView = findViewById(R.id.bluetoothDiscoveryProgress);
		timeRemainingText = findViewById(R.id.timeRemaining);
		bluetoothonMessage = findViewById(R.id.bluetoothonmessage);
		// Init variable
		bluetoothButton.setTag(OFF_TAG);

		// Any enabled adapter is turned off at start, matching the button's initial OFF tag.
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.disable();
		}
		
		AppsZoom.start(BluetoothActivity.this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.bluetooth, menu);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		AdView adView = findViewById(R.id.adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		AppsZoom.showAd(this);
	}

	public void enableDiscovery(View view) {
		// Compares by reference, which holds because the tag is only ever set to the ON_TAG or
		// OFF_TAG constants.
		if (view.getTag() == OFF_TAG) {
			// Open edit box for OFF
			showEditBox();
		} else {
			// Make bluetooth off
			if (mBluetoothAdapter.isEnabled())
				mBluetoothAdapter.disable();

			bluetoothButton.setBackgroundResource(R.drawable.black);
			bluetoothButton.setTag(OFF_TAG);
			bluetoothonMessage.setText(getResources().getString(R.string.bluetooth_discovery_message));
			timeRemainingText.setVisibility(View.INVISIBLE);
			handler.removeCallbacks(runnable);
			handler.removeMessages(0);
			progressView.refresh(0f);
		}

	}

	private void showEditBox() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Discovery timeout");
		alert.setMessage("Enter Bluetooth discovery visible timeout in seconds (Max "
				+ MAX_SECONDS
				+ " seconds)."
				+ " If you set value 0 then the bluetooth is never time out.");

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);

		// After a rejected entry the dialog is rebuilt with an error and refilled with the earlier
		// value when it was positive; a fresh dialog starts at 120.
		if (isError) {
			input.setError("Please enter valid value. Range (0 - " + MAX_SECONDS + ") seconds");

			if (timeout > 0)
				input.setText(String.valueOf((int) timeout));
		} else {
			input.setText(String.valueOf(120));
		}

		alert.setPositiveButton("Okay",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

						if (input.getText().toString().isEmpty()) {
							isError = true;
							showEditBox();
						} else {
							try {
								// An entry above the limit, e.g. 5000, is stored in timeout so the
								// reopened dialog shows it beside the error; 0 to 3600 is accepted
								// and requested.
								if (Integer.valueOf(input.getText().toString()) > MAX_SECONDS) {

									timeout = Integer.valueOf(input.getText().toString().trim());

									isError = true;
									showEditBox();
								} else {
									isError = false;
									timeout = Integer.valueOf(input.getText().toString().trim());
									ensureBluetoothDiscoverability(timeout);
								}
							} catch (NumberFormatException e) {
								// More digits than an int holds: rejected like an empty entry.
								isError = true;
								showEditBox();
							}
						}
					}
				});

		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling clears the error so the next dialog opens fresh at 120.
						isError = false;
					}
				});

		alert.show();
	}

	private void ensureBluetoothDiscoverability(final float timeout) {
		try {
			// The parameter shadows the field, so the field is set explicitly; onActivityResult
			// compares the result code against it.
			this.timeout = timeout;
			// When the adapter is already discoverable no request is sent, so no result comes back
			// and the screen stays as it was.
			if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
				Intent discoverableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
				discoverableIntent.putExtra(
						BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
						(int) timeout);
				startActivityForResult(discoverableIntent, 0);
			}
		} catch (Exception e) {
			Log.e("BT", "Error ensuring BT discoverability", e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result equal to the requested seconds, or 1, switches the screen on. Any other
		// result, and a declined request (RESULT_CANCELED, 0) even when 0 seconds were asked,
		// leaves it unchanged.
		if (requestCode == 0) {
			// The discoverable request returns the granted duration as result code, or 1 for 0
			if (resultCode != RESULT_CANCELED && (resultCode == timeout || resultCode == 1)) {
				bluetoothButton.setBackgroundResource(R.drawable.blue); // set image blue
				bluetoothonMessage.setText(getResources().getString(R.string.bluetooth_on_message));
				timeRemainingText.setVisibility(View.VISIBLE);
				bluetoothButton.setTag(ON_TAG);
				angle = 0f;
				if (timeout == 0) {
					progressView.refresh(totalAngle);
					timeRemainingText.setText("Never time out");
				} else {
					// For example, 600 seconds gives 0.6 degrees per tick.
					angle = (totalAngle / timeout);
					// A tick pending from an earlier run is cleared so two countdowns don't run at
					// once.
					if (handler.hasMessages(0)) {
						handler.removeCallbacks(runnable);
						handler.removeMessages(0);
					}
					progressAngle = 0f;

					// Shown until the first tick, a second later, writes the real remaining time.
					timeRemainingText.setText("(00:00)");
					handler.postDelayed(runnable, 1000);
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the tick so it no longer updates views after the activity is gone.
		handler.removeCallbacks(runnable);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		AppsZoom.showAd(this);
	}

	@SuppressLint("DefaultLocale")
	private String convertToMinutes(int totalInterval) {
		// Hours are dropped: 3599 gives (59:59) and 3600 would give (00:00), but the tick
		// decrements before its first display, so at most 3599 is shown.
		int minutes = (totalInterval % 3600) / 60;
		int seconds = totalInterval % 60;

		return String.format("(%02d:%02d)", minutes, seconds);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_share:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			String shareBody = "https://play.google.com/store/apps/details?id="
					+ getPackageName();
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
			startActivity(Intent.createChooser(sharingIntent, "Share via"));
			break;
		case R.id.action_settings:
			startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			break;
		default:
			break;
		}
		// Returns true for every item, including unmatched ones.
		return true;
	}

}
