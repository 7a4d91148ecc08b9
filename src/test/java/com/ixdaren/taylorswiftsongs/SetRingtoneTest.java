/*
 * Sets a row's track as the ringtone, notification or alarm sound through the activity's context
 * menu. The tests walk through the write-settings screen, the storage permission request and its
 * rationale dialog, the toasts for each refusal, and the service's error broadcast. setUp mounts
 * external storage, launches the activity and collects SetRingtoneService's broadcasts; runService
 * runs the started work and removes the oldest result. assertDefault checks that the system
 * default for the type is the broadcast uri. It also checks that the last recorded MediaStore
 * insert points at a file in the public folder whose bytes equal the track.
 */
package com.ixdaren.taylorswiftsongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.ixdaren.taylorswiftsongs.stubs.StreamServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	private final AppHost host = new AppHost();

	private Audio598643 activity;

	private final List<Intent> results = new ArrayList<>();

	@Before
	public void setUp()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The app targets API 28, where MediaStore takes a _data path; Robolectric's fake media
		// provider keeps the scoped-storage rules of later targets, so inserts are only recorded.
		ShadowContentResolver.registerProviderInternal("media", null);
		activity = host.launch();
		IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
		filter.addAction(SetRingtoneService.ACTION_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				results.add(intent);
			}
		}, filter);
	}

	/** Picks a row's context-menu entry: group 1 ringtone, 2 notification, 3 alarm. */
	private void choose(int group, int row)
	{
		activity.onContextItemSelected(new RoboMenu(activity).add(group, row, 0, ""));
	}

	/** Runs what the activity started; returns the service's broadcast, or null when none came. */
	private Intent runService()
	{
		host.run();
		// Removing the oldest result means each call consumes one broadcast and later calls see
		// only newer ones.
		return results.isEmpty() ? null : results.remove(0);
	}

	/** The user's switch for "modify system settings" (an app op). */
	private void allowWriteSettings(boolean allowed)
	{
		// MODE_ERRORED stands for the user's refusal; MODE_ALLOWED for consent.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private void clickOk()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.idle();
	}

	/** Answers the storage request as the system's permission screen does. */
	private void answerStorage(int result)
	{
		// The permission request arrives as a started activity for result; the check ensures
		// storage is the only permission asked for.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] { STORAGE }, names);
		// The reply carries the names back together with one grant result per name, as the system
		// screen does.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
	}

	/** The broadcast's uri is the type's default, and the row it names holds a copy of the track. */
	private void assertDefault(int type, String folder, String flag, byte[] track, Intent set) throws Exception
	{
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
		assertEquals(set.getParcelableExtra(SetRingtoneService.EXTRA_RINGTONE_URI), uri);
		List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
		// The newest insert is the one this action made; earlier inserts belong to earlier steps
		// of the same test.
		ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
		// The default uri must be a row under the table that received the insert, i.e. the table
		// uri followed by "/".
		assertTrue(uri.toString().startsWith(insert.getUri() + "/"));
		ContentValues row = insert.getContentValues();
		File copy = new File(row.getAsString("_data"));
		assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
		assertArrayEquals(track, Files.readAllBytes(copy.toPath()));
		assertTrue(row.getAsBoolean(flag));
	}

	@Test
	public void eachEntryBecomesTheDefaultOfItsType() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		byte[] asset = activity.getAssets().open("audio/track1.mp3").readAllBytes();

		// Ringtone: the write-settings screen first, then the storage request.
		allowWriteSettings(false);
		choose(1, 0);
		clickOk();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		allowWriteSettings(true);
		// The result code is RESULT_CANCELED, yet the flow goes on to the storage request because
		// the app op is now allowed; the later refusal test shows that a cancel with the op still
		// refused stops the flow.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		shadowOf(app).grantPermissions(STORAGE);
		answerStorage(PackageManager.PERMISSION_GRANTED);
		assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "is_ringtone", asset, runService());

		// Notification sound from the remote track (row 2): both already granted.
		StreamServer server = StreamServer.start(StreamServer.DEFAULT_PORT);
		try
		{
			// The app op stays allowed and storage stays granted from the ringtone step, so no
			// dialog or request appears and the service runs directly.
			choose(2, 2);
			byte[] remote = new URL("http://localhost:8765/remote/track3.mp3").openStream().readAllBytes();
			assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "is_notification", remote, runService());
		}
		finally
		{
			server.stop();
		}

		// Alarm sound: after a refusal the rationale dialog explains, and its OK asks again.
		shadowOf(app).denyPermissions(STORAGE);
		choose(3, 0);
		// A denial without rationale starts no service, so runService returns null.
		answerStorage(PackageManager.PERMISSION_DENIED);
		assertNull(runService());
		// Once the rationale flag is set, the same menu choice shows the explaining dialog first,
		// and its OK asks for storage again.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		choose(3, 0);
		clickOk();
		shadowOf(app).grantPermissions(STORAGE);
		answerStorage(PackageManager.PERMISSION_GRANTED);
		assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm", asset, runService());
	}

	@Test
	public void refusalsShowToastsAndStartNothing() throws Exception
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);

		// Row 3 is the live stream.
		choose(2, 3);
		// Row 3 cannot be used, and the toast names the requested type.
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

		// With no phone type the ringtone entry is refused with its own toast.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		choose(1, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// Read-only storage refuses the alarm entry; no service is started.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		choose(3, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
		assertNull(runService());

		// Refused write-settings access drops the request.
		allowWriteSettings(false);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		choose(2, 0);
		clickOk();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
		// After the cancelled settings screen with the op still refused, no storage request
		// follows and no service runs.
		assertNull(shadowOf(activity).getLastRequestedPermission());
		assertNull(runService());
	}

	@Test
	public void failedCopyBroadcastsError()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// A folder in the way of the copy.
		new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track1.mp3").mkdirs();
		choose(3, 0);
		Intent error = runService();
		assertEquals(SetRingtoneService.ACTION_ERROR, error.getAction());
		assertTrue(error.getStringExtra(SetRingtoneService.EXTRA_MESSAGE).contains("track1.mp3"));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}
}
