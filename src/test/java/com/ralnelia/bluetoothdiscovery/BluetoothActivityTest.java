/*
 * Drives BluetoothActivity under Robolectric through its whole discoverability flow: a launch that
 * switches the adapter off, a timeout dialog that either sends a discoverable request or reopens
 * with an error, the activity result that starts or skips a countdown, the options menu, ad
 * logging and dp conversion. Every test starts from launch(), so each one begins with a freshly
 * created activity. The helpers build on one another: enter() queues the request that grant() then
 * answers, so grant() must follow a valid entry.
 */
package com.ralnelia.bluetoothdiscovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import com.ralnelia.bluetoothdiscovery.util.UIUtil;

@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {

	private BluetoothAdapter adapter;
	private Intent launch;
	/**
	 * Kept beside the activity so a test can drive the lifecycle of this same instance again, as
	 * pause().resume() does.
	 */
	private ActivityController<BluetoothActivity> controller;
	private BluetoothActivity activity;

	@Before
	public void launch() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Enabling first means the later check that the adapter is off shows the activity itself
		// turned it off.
		adapter.enable();
		// The manifest's MAIN/LAUNCHER entry is what starts the activity.
		launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.ralnelia.bluetoothdiscovery");
		// setup() runs create, start, resume and makes the view visible, so views can be found and
		// clicked and onResume has already run once before any test.
		controller = Robolectric.buildActivity(BluetoothActivity.class, launch).setup();
		activity = controller.get();
	}

	private View button() {
		return activity.findViewById(R.id.bluetoothBtn);
	}

	private TextView text(int id) {
		return activity.findViewById(id);
	}

	private EditText input(AlertDialog dialog) {
		// The dialog's whole custom view is the input field, so the cast holds only while the
		// dialog's view is an EditText.
		return (EditText) shadowOf(dialog).getView();
	}

	/** Opens the dialog, types the value and presses Okay. */
	private void enter(String value) {
		button().performClick();
		// Read after the click, so this is the dialog that click just opened, not one left over
		// from an earlier entry.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		input(dialog).setText(value);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the posted main-looper work, such as reopening the dialog with an error, before the
		// caller inspects anything.
		ShadowLooper.idleMainLooper();
	}

	private void grant(int resultCode) {
		// Takes the next queued start-for-result; with none queued this is null and the
		// dereference throws. The code passed back acts as the granted duration, so 120 reads as
		// granted for two minutes.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, resultCode, null);
	}

	/** Draws the ring and returns the width of the bounds its arcs are drawn in. */
	private float ringWidth() {
		// A one-slot array lets the anonymous Canvas write a value the method can return. The last
		// arc drawn wins, and 0 comes back if no arc is drawn.
		final float[] width = new float[1];
		activity.findViewById(R.id.bluetoothDiscoveryProgress).draw(new Canvas() {
			@Override
			public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
				width[0] = oval.width();
			}
		});
		return width[0];
	}

	@Test
	public void launchSwitchesAdapterOffAndShowsOffScreen() {
		assertEquals(BluetoothActivity.class.getName(), launch.getComponent().getClassName());
		assertEquals("Bluetooth Discovery", activity.getTitle().toString());
		assertFalse(adapter.isEnabled());
		assertEquals("OFF", button().getTag());
		assertEquals(activity.getString(R.string.bluetooth_discovery_message),
				text(R.id.bluetoothonmessage).getText().toString());
		assertEquals(View.INVISIBLE, text(R.id.timeRemaining).getVisibility());
	}

	@Test
	public void dialogSendsRequestOrReopensWithError() {
		button().performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Discovery timeout", shadowOf(dialog).getTitle().toString());
		// The dialog proposes 120 seconds when no earlier error is pending.
		assertEquals("120", input(dialog).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
		assertEquals(120, request.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, -1));

		enter("");
		AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(input(reopened).getError() != null);

		// Eleven digits exceed the int range of 2147483647, so this input is rejected like the
		// empty one.
		enter("99999999999");
		assertTrue(input(ShadowAlertDialog.getLatestAlertDialog()).getError() != null);

		enter("5000");
		reopened = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(input(reopened).getError() != null);
		// The rejected value stays in the reopened field, so the user can correct it.
		assertEquals("5000", input(reopened).getText().toString());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());

		// Cancel clears the error, so the next dialog proposes 120 again.
		reopened.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		button().performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNull(input(dialog).getError());
		assertEquals("120", input(dialog).getText().toString());
	}

	@Test
	public void grantedResultCountsDown() {
		enter("120");
		grant(120);
		assertEquals("ON", button().getTag());
		assertEquals(activity.getString(R.string.bluetooth_on_message),
				text(R.id.bluetoothonmessage).getText().toString());
		assertEquals(View.VISIBLE, text(R.id.timeRemaining).getVisibility());
		assertEquals("(00:00)", text(R.id.timeRemaining).getText().toString());
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// One tick after 120 seconds leaves 119, shown as 1 minute 59 seconds.
		assertEquals("(01:59)", text(R.id.timeRemaining).getText().toString());
		// The default test screen, 320x470 at density 1, is not one of the listed sizes.
		assertEquals(150f, ringWidth(), 0f);
		// Robolectric's frames delay each tick by a few milliseconds, so idle past the 120 seconds.
		ShadowLooper.idleMainLooper(130, TimeUnit.SECONDS);
		// Once the count runs out, the label and message return to the off state, although the
		// button tag is not checked here.
		assertEquals("Not discoverable", text(R.id.timeRemaining).getText().toString());
		assertEquals(activity.getString(R.string.bluetooth_discovery_message),
				text(R.id.bluetoothonmessage).getText().toString());
	}

	@Test
	public void zeroSecondsNeverTimesOutAndOtherResultsLeaveScreenOff() {
		enter("0");
		// RESULT_CANCELED is 0, a non-granting code, so the screen stays off.
		grant(Activity.RESULT_CANCELED);
		assertEquals("OFF", button().getTag());
		assertEquals(View.INVISIBLE, text(R.id.timeRemaining).getVisibility());

		// A granted request for 0 seconds returns 1.
		enter("0");
		grant(1);
		assertEquals("ON", button().getTag());
		assertEquals("Never time out", text(R.id.timeRemaining).getText().toString());
	}

	@Test
	public void tapWhileOnTurnsOffAndStopsCountdown() {
		enter("120");
		grant(120);
		// The activity turned the adapter off at launch. Turning it back on lets the assertion
		// below prove the tap switches it off again.
		adapter.enable();
		button().performClick();
		assertFalse(adapter.isEnabled());
		assertEquals("OFF", button().getTag());
		assertEquals(View.INVISIBLE, text(R.id.timeRemaining).getVisibility());
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		// Five idle seconds leave the text unchanged, so no countdown tick ran after the tap.
		assertEquals("(00:00)", text(R.id.timeRemaining).getText().toString());
	}

	@Test
	public void menuSharesStoreLinkAndOpensSettings() {
		// A RoboMenu lets the activity fill in its menu without an action bar or a real menu
		// window.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals("Share", menu.findItem(R.id.action_share).getTitle().toString());
		assertEquals("Bluetooth settings", menu.findItem(R.id.action_settings).getTitle().toString());
		activity.onOptionsItemSelected(menu.findItem(R.id.action_share));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share via", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals("https://play.google.com/store/apps/details?id=com.ralnelia.bluetoothdiscovery",
				share.getStringExtra(Intent.EXTRA_TEXT));

		activity.onOptionsItemSelected(menu.findItem(R.id.action_settings));
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void adsStartLoadOnResumeAndShowOnBack() {
		controller.pause().resume();
		// Two loadAd logs match the resume done by setup plus the one just performed.
		assertEquals(2, ShadowLog.getLogsForTag("AdView").size());
		assertEquals(3, ShadowLog.getLogsForTag("AppsZoom").size()); // start, then showAd twice
		activity.onBackPressed();
		// Index 3 is the fourth AppsZoom entry, the one written by onBackPressed after the three
		// counted above.
		assertEquals("showAd", ShadowLog.getLogsForTag("AppsZoom").get(3).msg);
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void convertFromDpSubtractsHalfAndDividesByDensity() {
		// At xhdpi the density is 2, so 41 minus 0.5 gives 40.5, and dividing by 2 gives 20.25.
		assertEquals(20.25f, UIUtil.convertFromDp(41, activity), 0f);
	}
}
