/*
 * Drives MusicPlayService through broadcast commands under Robolectric's ShadowMediaPlayer. setUp
 * registers three fake sources: a 10 s local file with no preparation delay, a 200 s http stream
 * with no delay, and a 200 s https stream with a 3 s delay. It captures the player the service
 * creates, records three kinds of report broadcast, and starts the service. Tests send PLAY,
 * PAUSE, SEEKTO, STOP and PLAY_STOP_SERVICE with extras. They then check the shadow's state and
 * raw position, and the latest report of each kind.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String ACTION = "com.solvito.jinrong.tiku.action.";
	private static final String LOCAL = "/sdcard/tiku/listening.mp3";
	private static final String NETWORK = "http://localhost/tiku/listening.mp3";
	private static final String SECURE = "https://localhost/tiku/listening.mp3";

	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Intent> reports = new ArrayList<Intent>();
	private ServiceController<MusicPlayService> service;
	private MediaPlayer mediaPlayer;
	private ShadowMediaPlayer player;

	@Before
	public void startService() {
		// MediaInfo takes the duration and the preparation delay, both in milliseconds.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new MediaInfo(10000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NETWORK), new MediaInfo(200000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECURE), new MediaInfo(200000, 3000));
		// The service builds its own MediaPlayer, so the create listener keeps it and its shadow.
		// If more than one is created, the last one wins.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> {
			mediaPlayer = mp;
			player = shadow;
		});
		IntentFilter filter = new IntentFilter();
		for (String report : new String[] { "PLAY_STATE", "PLAY_UPDATE_PROGRESS", "CURRENT_MUSIC_CHANGED" })
			filter.addAction(ACTION + report);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reports.add(intent);
			}
		}, filter);
		// The service is already created and started before each test sends its first command.
		service = Robolectric.buildService(MusicPlayService.class).create().startCommand(0, 1);
	}

	@After
	public void destroyService() {
		// A test that destroys the service itself sets this to null, so the service is not
		// destroyed twice.
		if (service != null)
			service.destroy();
	}

	private void send(Intent intent) {
		// Prefixes the short action name, then idles so the service's receiver and anything it
		// posts run before the test checks.
		app.sendBroadcast(intent.setAction(ACTION + intent.getAction()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent play(String path) {
		return new Intent("PLAY").putExtra("newmediapath", path);
	}

	private Intent seekTo(int mills) {
		return new Intent("SEEKTO").putExtra("currentProgress", mills);
	}

	/**
	 * Scans the reports in arrival order and keeps the last match, giving null if there is none.
	 */
	private Intent last(String report) {
		Intent found = null;
		for (Intent intent : reports)
			if (intent.getAction().equals(ACTION + report))
				found = intent;
		return found;
	}

	@Test
	public void playsLocalFileReportsProgressAndCompletion() throws Exception {
		send(play(LOCAL));
		assertEquals(State.STARTED, player.getState());
		// Playback of the local file starts straight away: play state 1, with its 10000 ms
		// duration.
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(10000, last("PLAY_STATE").getIntExtra("playduration", 0));

		// Progress is reported from the service's background thread, the workThread checked in the
		// last test. So after advancing the fake clock by 2 s, the loop also waits up to about 3 s
		// of real time for a report of at least 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		int progress = -1;
		for (int i = 0; i < 300 && progress < 2000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
			if (last("PLAY_UPDATE_PROGRESS") != null)
				progress = last("PLAY_UPDATE_PROGRESS").getIntExtra("currentProgress", -1);
		}
		assertTrue(progress >= 2000);

		// 2000 + 9000 = 11000 ms passes the 10000 ms end of the file, so completion is reported as
		// play state 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9000));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void networkSourcePlaysWhenPreparedAndSeeksOnlyIntoTheBufferedPart() {
		// The http source has no preparation delay, so it is already STARTED when send returns.
		send(play(NETWORK));
		assertEquals(State.STARTED, player.getState());
		assertEquals(200000, last("PLAY_STATE").getIntExtra("playduration", 0));

		// The service's buffering listener is read from the player's field and called directly,
		// reporting 40 % buffered.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mediaPlayer,
				"mOnBufferingUpdateListener");
		buffering.onBufferingUpdate(mediaPlayer, 40);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
		// 40 % of 200000 ms is 80000 ms buffered, so a seek to 90000 is not applied and a seek to
		// 70000 is.
		send(seekTo(90000));
		assertTrue(player.getCurrentPositionRaw() < 90000);
		send(seekTo(70000));
		assertEquals(70000, player.getCurrentPositionRaw());
	}

	@Test
	public void secureNetworkSourceIsAlsoPreparedInTheBackground() {
		send(play(SECURE));
		// The https source is still preparing right after PLAY and starts only after its 3000 ms
		// delay has passed on the fake clock.
		assertEquals(State.PREPARING, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(State.STARTED, player.getState());
		assertEquals(200000, last("PLAY_STATE").getIntExtra("playduration", 0));
	}

	@Test
	public void pauseResumeSeekAndStop() {
		send(play(LOCAL));
		send(new Intent("PAUSE"));
		assertEquals(State.PAUSED, player.getState());
		// "newmedia" set to false resumes the paused player instead of loading the path again.
		send(play(LOCAL).putExtra("newmedia", false));
		assertEquals(State.STARTED, player.getState());

		// Neither a seek to 10000, the very end of the 10000 ms file, nor a seek to -1 leaves the
		// position past the first second.
		send(seekTo(10000));
		send(seekTo(-1));
		assertTrue(player.getCurrentPositionRaw() < 1000);
		send(new Intent("PAUSE"));
		// A seek while paused is applied, and playback starts again.
		send(seekTo(4000));
		assertEquals(4000, player.getCurrentPositionRaw());
		assertEquals(State.STARTED, player.getState());

		send(new Intent("STOP"));
		assertEquals(State.STOPPED, player.getState());
	}

	@Test
	public void emptyPathStartsNothing() {
		// An empty path leaves the created player IDLE, with no data source, and no play-state
		// report is sent.
		send(play(""));
		assertEquals(State.IDLE, player.getState());
		assertEquals(null, last("PLAY_STATE"));
	}

	@Test
	public void fromAnalysisStartsAtOffsetAndSeeksWithinDurationPlusOffset() {
		// In analysis mode, playback starts at playstartmills, 2000 ms, and no duration is
		// reported. Seeks are accepted only up to playduration plus the offset, 6000 + 2000 = 8000
		// ms, so 8500 is not applied and 7000 is.
		send(play(LOCAL).putExtra("fromanaly", true).putExtra("playduration", 6000).putExtra("playstartmills", 2000));
		assertEquals(State.STARTED, player.getState());
		assertEquals(2000, player.getCurrentPositionRaw());
		assertFalse(last("PLAY_STATE").hasExtra("playduration"));
		send(seekTo(8500));
		assertEquals(2000, player.getCurrentPositionRaw());
		send(seekTo(7000));
		assertEquals(7000, player.getCurrentPositionRaw());
	}

	@Test
	public void stopServiceStopsItAndItsProgressThread() throws Exception {
		send(play(LOCAL));
		// PLAY_STOP_SERVICE must make the service call stopSelf.
		send(new Intent("PLAY_STOP_SERVICE"));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		// The progress thread is read before destroy; setting service to null afterwards keeps
		// @After from destroying it a second time.
		Thread progress = ReflectionHelpers.getField(service.get(), "workThread");
		service.destroy();
		service = null;
		// The thread must end within 3 s of the service being destroyed.
		progress.join(3000);
		assertFalse(progress.isAlive());
	}
}
