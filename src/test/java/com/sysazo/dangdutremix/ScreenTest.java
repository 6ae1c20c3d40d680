/*
 * Drives each of eight playlist screens under Robolectric the way a user would, alongside one real
 * AudioService per test that is bound through the shadow application. Each run finds the screen
 * class from its two-digit suffix, checks that it is a launcher entry, launches it and waits until
 * its list has items. Robolectric does not run started services by itself, so host drains the
 * started-service queue and passes AudioService intents to the shared instance. host builds any
 * other service from its intent and idles the main looper until a condition holds. The tests then
 * act through clicks and menu and context items, and check the service, texts, preferences,
 * dialogs, toasts and ringtone settings.
 */
package com.sysazo.dangdutremix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BooleanSupplier;

/** Each job of each playlist screen, started from its launcher entry and used as a person would. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Each parameter is appended to "Audio5913" to form a screen class name, and it also names the
	 * test run.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"85"}, {"86"}, {"88"}, {"89"}, {"93"}, {"95"}, {"96"}, {"99"}});
	}

	private final Class<? extends Activity> screenClass;
	private AudioService audioService;
	private ActivityController<? extends Activity> controller;
	private Activity screen;

	@SuppressWarnings("unchecked")
	public ScreenTest(String nn) throws ClassNotFoundException {
		// A suffix with no matching class makes the constructor throw ClassNotFoundException, so
		// the list in screens must match the screen classes that exist.
		screenClass = (Class<? extends Activity>) Class.forName("com.sysazo.dangdutremix.Audio5913" + nn);
	}

	@Before
	public void setUp() {
		// Every data source the shadow player sees reports 60000 ms of media, which is why the
		// total time later reads "1:00".
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		audioService = Robolectric.buildService(AudioService.class).create().get();
		// Binding to AudioService hands the screen the binder of this instance, so the test and
		// the screen see the same service state.
		shadowOf(TestSupport.context()).setComponentNameAndServiceForBindService(
				new ComponentName(TestSupport.context(), AudioService.class), audioService.onBind(null));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TestSupport.context().getPackageName());
		// The screen must be listed as a launcher activity of this package before it is launched.
		assertTrue(TestSupport.context().getPackageManager().queryIntentActivities(launcher, 0).stream()
				.anyMatch(info -> info.activityInfo.name.equals(screenClass.getName())));
		launch();
	}

	/**
	 * Starts the screen from the package's launch intent, redirected to this screen class. It then
	 * waits for the list to fill, because the items can arrive after setup returns.
	 */
	private void launch() {
		Intent launcher = TestSupport.context().getPackageManager().getLaunchIntentForPackage(TestSupport.context().getPackageName());
		launcher.setClassName(TestSupport.context(), screenClass.getName());
		controller = Robolectric.buildActivity(screenClass, launcher).setup();
		screen = controller.get();
		host(() -> adapter().getItemCount() > 0);
	}

	@After
	public void tearDown() {
		// The service was created by hand in setUp, so its onDestroy is also called here by hand,
		// after the screen is torn down.
		controller.pause().stop().destroy();
		audioService.onDestroy();
	}

	/** Runs the services the screen starts, as Android would, until the condition holds. */
	@SuppressWarnings("unchecked")
	private void host(BooleanSupplier condition) {
		TestSupport.waitFor(() -> {
			Intent started;
			// Every queued startService intent is drained on each poll. An AudioService intent
			// goes to the bound instance so that no second service appears, and any other service
			// is built fresh from its intent.
			while ((started = shadowOf(TestSupport.context()).getNextStartedService()) != null) {
				try {
					Class<?> target = Class.forName(started.getComponent().getClassName());
					if (target == AudioService.class) audioService.onStartCommand(started, 0, 1);
					else Robolectric.buildService((Class<? extends Service>) target, started).create().startCommand(0, 1);
				} catch (ClassNotFoundException e) {
					// An unknown component class fails the test at once rather than being skipped.
					throw new AssertionError(e);
				}
			}
			// The condition is checked only after the queue is empty, so it sees the effects of
			// every service started so far.
			return condition.getAsBoolean();
		});
	}

	private RecyclerView.Adapter<?> adapter() {
		RecyclerView.Adapter<?> adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
		// While the recycler has no adapter yet, an empty PlaylistAdapter is returned so that
		// callers get an adapter rather than null.
		return adapter != null ? adapter : new PlaylistAdapter(screen, null, null, null, 0);
	}

	private View row(int position) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// Measuring and laying out the recycler on a 1000 by 2000 area makes it create view
		// holders; without this step findViewHolderForAdapterPosition has none to return.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 1000, 2000);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
		// host with a condition that is always true drains started services and idles the main
		// looper once, so the click's effects are in place before the next assertion.
		host(() -> true);
	}

	private void contextItem(int group, int position) {
		// The row position is passed as the menu item id and the group selects the action, which
		// reaches the screen's context menu handler without a long press.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
		host(() -> true);
	}

	private void menuItem(int id) {
		screen.onOptionsItemSelected(new RoboMenuItem(id));
		host(() -> true);
	}

	private AudioItem item(int position) {
		return ((PlaylistAdapter) adapter()).getItem(position);
	}

	@Test
	public void theListShowsTheTracks() {
		// The remote playlist on this machine is not served here, so the asset and the stream remain.
		assertEquals(2, adapter().getItemCount());
		// The title array is looked up by the screen's class name plus "_track_titles", so each
		// screen is checked against its own resources.
		int titles = screen.getResources().getIdentifier(screenClass.getSimpleName() + "_track_titles", "array", screen.getPackageName());
		assertEquals(screen.getResources().getStringArray(titles)[0],
				((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_description).getVisibility());
	}

	@Test
	public void aRowTapPlaysAndTheControlsFollowTheService() {
		row(0).performClick();
		host(() -> audioService.isPlaying());
		assertEquals(item(0).title, text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// "1:00" follows from the 60000 ms that setUp gives every media source.
		assertEquals("1:00", text(R.id.time_total));

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// Calling the listener with fromUser true acts as a user drag to 30000 ms. The wait
		// requires the service position to reach that point before the label is read as "0:30".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host(() -> audioService.getCurrentPosition() >= 30000);
		assertEquals("0:30", text(R.id.time_current));

		click(R.id.pause);
		host(() -> audioService.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// The time blinks while paused and stands still while playing.
		View time = screen.findViewById(R.id.time_current);
		// Worked out: after 550 ms the paused time label has some visibility, and 500 ms later it
		// must have the other. After play resumes, 1100 ms of looper time must leave it visible.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550));
		int blink = time.getVisibility();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(blink, time.getVisibility());
		click(R.id.play);
		host(() -> audioService.isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(View.VISIBLE, time.getVisibility());

		click(R.id.next);
		// The wait compares by identity with the adapter's item, so next must move the service to
		// the screen's own second item.
		host(() -> audioService.isPlaying() && audioService.getCurrentItem() == item(1));
		assertEquals(item(1).title, text(R.id.track_title));
		click(R.id.prev);
		host(() -> audioService.isPlaying() && audioService.getCurrentItem() == item(0));

		menuItem(R.id.stop);
		host(() -> audioService.isStopped());
		// After stop, the shown position must reset to "0:00".
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shuffleAndRepeatAreSetAndKept() {
		// Each change must already be in the preferences right after the tap or menu choice: one
		// tap on the repeat indicator gives ONE_TRACK, and one tap on the shuffle indicator gives
		// SHUFFLE.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
		menuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		menuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		// Shuffle is switched on again, so after recreation the service is expected to get
		// ALL_TRACKS and SHUFFLE.
		menuItem(R.id.shuffle_mode_on);

		recreate();
		// The modes must survive recreation and reach the service as soon as a row is played.
		row(0).performClick();
		host(() -> audioService.isPlaying());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
	}

	private void recreate() {
		// Recreating replaces the activity object, so screen is refreshed and the list is awaited
		// again.
		controller.recreate();
		screen = controller.get();
		host(() -> adapter().getItemCount() > 0);
	}

	private android.content.SharedPreferences prefs() {
		// Every screen shares one preferences file named after the AudioActivity class, not after
		// the screen's own class.
		return TestSupport.context().getSharedPreferences("com.sysazo.dangdutremix.AudioActivity", 0);
	}

	/** Waits for the track-info dialog of this track. */
	private AlertDialog infoDialog(AudioItem item) {
		// The dialog is picked out of all shown dialogs by a title text that starts with the
		// track's title.
		host(() -> infoDialogOrNull(item) != null);
		return infoDialogOrNull(item);
	}

	private AlertDialog infoDialogOrNull(AudioItem item) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Only AlertDialogs that are still showing are considered, so dialogs dismissed in
			// earlier steps are passed over.
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().startsWith(item.title)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	@Test
	public void trackInfoShowsStreamStatisticsFileTagsOrAnError() throws Exception {
		// The stream's uri is set to "/live" while only "/7.html" is served on the same server,
		// and the test expects the dialog to show that page's values.
		HttpServer server = TestSupport.serve("text/html", "/7.html", "<html><body>7,1,9,100,5,128,Lagu Baru</body></html>".getBytes(StandardCharsets.UTF_8));
		try {
			AudioItem stream = item(1);
			stream.uri = TestSupport.url(server, "/live");
			contextItem(6, 1);
			AlertDialog dialog = infoDialog(stream);
			// The page's trailing text must end the title, and its value 128 must appear in the
			// statistics text.
			assertTrue(((TextView) dialog.findViewById(R.id.title_text)).getText().toString().endsWith("Lagu Baru"));
			assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString().contains("128"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			host(() -> !dialog.isShowing());
		} finally {
			server.stop(0);
		}
		// The host prepares a managed dialog only when it first creates it, so each case gets a
		// screen of its own.
		controller.pause().stop().destroy();
		launch();

		// The shadow retriever keys metadata by data source. Mapping each file descriptor to
		// "asset:" plus its offset lets metadata registered for the silence asset be found when
		// the screen opens it by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + offset);
		long offset = TestSupport.context().getAssets().openFd("audio/silence.wav").getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset:" + offset), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artis");
		contextItem(6, 0);
		AlertDialog dialog = infoDialog(item(0));
		// The asset row's dialog must show the registered artist in a visible field.
		assertEquals("Artis", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_text).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// A rotation while the tags load: Android restores the screen and prepares its lookup
		// dialog again before the screen has its list back.
		controller.pause().stop().destroy();
		launch();
		RoboMenuItem info = new RoboMenuItem(0);
		info.setGroupId(6);
		screen.onContextItemSelected(info);
		// The state is saved while the tag lookup started by the context item is still open. The
		// screen is then rebuilt from that state with the dialog shadows reset, as a rotation
		// would do.
		Bundle state = new Bundle();
		controller.saveInstanceState(state);
		infoDialog(item(0)).dismiss();
		controller.pause().stop().destroy();
		ShadowDialog.reset();
		controller = Robolectric.buildActivity(screenClass, screen.getIntent()).setup(state);
		screen = controller.get();
		// showDialog(3) is called before the list is back, and the rebuilt screen must still show
		// the artist once its list has loaded.
		screen.showDialog(3);
		host(() -> adapter().getItemCount() > 0);
		assertEquals("Artis", ((TextView) infoDialog(item(0)).findViewById(R.id.artist_text)).getText().toString());

		controller.pause().stop().destroy();
		launch();
		ShadowToast.reset();
		// On a fresh launch with no context item selected first, the same dialog id must give the
		// error toast instead of a dialog.
		screen.showDialog(3);
		host(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsRingtoneNotificationAndAlarmAfterThePermissionPrompts() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager appOps = TestSupport.context().getSystemService(AppOpsManager.class);
		// WRITE_SETTINGS is denied through app ops, so canWrite is false and the first ringtone
		// request has to pass through the confirm dialog and the settings screen.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Settings.System.canWrite(screen));
		contextItem(1, 0);
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host(() -> true);
		// Confirming must start the system write-settings screen for a result, which the test
		// answers below.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// App ops are granted before RESULT_OK is delivered, and the screen is expected to go on
		// and ask for storage permission with request code 1.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(TestSupport.context()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The permission result is delivered by hand with the same code 1, after which the
		// ringtone uri must become set.
		screen.onRequestPermissionsResult(1, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		host(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null);

		contextItem(2, 0);
		host(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
		contextItem(3, 0);
		host(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
		// The alarm and the ringtone must end up with different uris, although both come from row
		// 0.
		assertNotEquals(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM),
				RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

		// A remote track, as an expanded playlist lists it, is fetched from its address.
		byte[] served = "remote track".getBytes(StandardCharsets.UTF_8);
		HttpServer server = TestSupport.serve("audio/mpeg", "/begadang.mp3", served);
		try {
			// Row 0 becomes a remote file track, so the next notification request must download
			// it. The wait compares against the earlier asset uri because that value is still set.
			item(0).uri = TestSupport.url(server, "/begadang.mp3");
			item(0).source = AudioItem.TrackType.FILE;
			Uri asset = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION);
			contextItem(2, 0);
			host(() -> !asset.equals(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION)));
			try (InputStream in = screen.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION))) {
				// The new notification sound must hold exactly the served bytes.
				assertArrayEquals(served, Playlist.readAll(in));
			}
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sharesATrack() {
		// Sharing row 1 must send text that contains both that item's title and its uri.
		contextItem(4, 1);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(1).title));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(1).uri));
	}

	@Test
	public void refreshExpandsThePlaylistAgain() {
		// The catcher listens for the action that the screen's PlaylistManager broadcasts after an
		// expansion; the action is built from the screen's simple class name.
		TestSupport.Catcher catcher = new TestSupport.Catcher("com.sysazo.dangdutremix." + screenClass.getSimpleName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		menuItem(R.id.refresh);
		// Worked out: with nothing caught, find("") returns null and the wait goes on; once any
		// broadcast arrives, find looks up its own action and succeeds.
		host(() -> catcher.find(catcher.caught.isEmpty() ? "" : catcher.caught.get(0).getAction()) != null);
		// After the refresh, the list still holds the same two items as at launch.
		assertEquals(2, adapter().getItemCount());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() {
		menuItem(R.id.goto_current_track);
		// Right after launch nothing has played, so the toast must report that there is no current
		// track.
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
