package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	/**
	 * Every command is this prefix plus a suffix such as "add", "stop", "begin" or "delete".
	 */
	private static final String ACTION = "com.solvito.jinrong.tiku.live.vod.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Every list broadcast received, oldest first; lastList reads the newest.
	 */
	private final List<Intent> lists = new ArrayList<Intent>();
	private DatabaseUtil db;
	private File source;
	private HttpServer server;
	/**
	 * While closed, the slow server holds back the second half of each body. tearDown opens it, so
	 * no server thread stays blocked.
	 */
	private final CountDownLatch rest = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		db = new DatabaseUtil(app);
		// Rows are inserted up front because DatabaseUtil has no insert method; UpdateVodId can
		// only change rows that already exist.
		for (String vodId : new String[] { "v1", "v2", "gone", "slow" }) {
			ContentValues row = new ContentValues();
			row.put("vodId", vodId);
			row.put("status", "");
			db.getWritableDatabase().insert(DatabaseUtil.TABLE_LIVE_VOD, null, row);
		}
		source = tmp.newFolder("source");
		for (String vodId : new String[] { "v1", "v2", "slow" }) {
			// Sizes are 40000 bytes per character of the id: v1 and v2 get 80000 bytes, slow gets
			// 160000. The generator is seeded with the length, so content is repeatable, and v1
			// and v2 hold identical bytes.
			byte[] data = new byte[vodId.length() * 40000];
			new Random(data.length).nextBytes(data);
			Files.write(new File(source, vodId).toPath(), data);
		}
		System.setProperty(VodDownLoader.SOURCE_PROPERTY, source.toURI().toString());
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lists.add(intent);
			}
		}, new IntentFilter(ACTION + "notifyWTKlist"));
	}

	@After
	public void tearDown() {
		System.clearProperty(VodDownLoader.SOURCE_PROPERTY);
		// Opening the latch before stopping the server releases any handler still waiting in
		// rest.await.
		rest.countDown();
		if (server != null)
			server.stop(0);
	}

	/** Serves the source folder over http on loopback, holding each body after its first half until rest opens. */
	private void serveSlowly() throws Exception {
		// Port 0 asks for any free port on loopback. Each request path, minus its leading slash,
		// names a file in the source folder.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = Files.readAllBytes(new File(source, exchange.getRequestURI().getPath().substring(1)).toPath());
			// The full length is announced up front, so the downloader can compute percentages.
			// Holding at half of slow's 160000 bytes stops it at 80000, which is 50 %.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body, 0, body.length / 2);
				out.flush();
				rest.await();
				out.write(body, body.length / 2, body.length - body.length / 2);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		server.start();
		// Replaces the file: source set in setUp; the address ends in "/" so the vodId is resolved
		// under it.
		System.setProperty(VodDownLoader.SOURCE_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	private ServiceController<LiveDownloadService> startService() {
		// Creates the service and delivers one start command, with flags 0 and start id 1.
		return Robolectric.buildService(LiveDownloadService.class).create().startCommand(0, 1);
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(ACTION + action).putExtra("vodId", vodId));
		// Broadcasts are delivered on the main looper, so idling here runs the service's receiver
		// before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper each time. The
	 * downloader posts its callbacks there, and the service updates the database from those
	 * callbacks.
	 */
	private void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private boolean at(String vodId, VodDownLoadStatus status) {
		return (status.getStatus() + "").equals(db.queryByVodId(vodId).status);
	}

	private void assertDownloaded(String vodId) throws Exception {
		assertTrue(at(vodId, VodDownLoadStatus.FINISH));
		// Compares the downloaded file, named by the row's localPath, byte for byte with its
		// source.
		assertArrayEquals(Files.readAllBytes(new File(source, vodId).toPath()),
				Files.readAllBytes(new File(db.queryByVodId(vodId).localPath).toPath()));
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		// The "vodentity" extra of the newest broadcast, the service's current download list.
		return (List<VodDownEntity>) lists.get(lists.size() - 1).getSerializableExtra("vodentity");
	}

	@Test
	public void addDownloadsEachRecordingIntoItsRow() throws Exception {
		startService();
		send("add", "v1");
		send("add", "v2");
		await(() -> at("v2", VodDownLoadStatus.FINISH));
		assertDownloaded("v1");
		assertDownloaded("v2");
		List<VodDownEntity> list = lastList();
		// Both recordings appear in the list, each at FINISH and 100 %.
		assertEquals(2, list.size());
		for (VodDownEntity entity : list) {
			assertEquals(VodDownLoadStatus.FINISH.getStatus(), entity.getnStatus);
			assertEquals(100, entity.getnPercent);
		}
	}

	@Test
	public void refusalsShowTheirToastsAndAFailedDownloadIsMarked() throws Exception {
		startService();
		// An empty vodId is refused with this toast before anything is queued.
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		// This first add is not idled, so it and the next one are delivered back to back in a
		// single idle. That leaves v1 as little time as possible to finish before the second add
		// finds it already queued or running.
		app.sendBroadcast(new Intent(ACTION + "add").putExtra("vodId", "v1"));
		send("add", "v1");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// "gone" has no file in the source folder, so opening it fails and its row is marked
		// FAILED.
		send("add", "gone");
		await(() -> at("gone", VodDownLoadStatus.FAILED));
		// With no source address, a new add is refused with its own toast.
		System.clearProperty(VodDownLoader.SOURCE_PROPERTY);
		send("add", "v2");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopBeginDeleteAndNotifyActOnTheDownload() throws Exception {
		serveSlowly();
		startService();
		send("add", "slow");
		// The download reaches START and then stalls at 50 %, because the server withholds the
		// second half.
		await(() -> at("slow", VodDownLoadStatus.START) && lastList().get(0).getnPercent >= 50);
		send("stop", "slow");
		// The row and the broadcast list both show STOP as soon as the stop command has been
		// handled.
		assertTrue(at("slow", VodDownLoadStatus.STOP));
		assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(0).getnStatus);
		// The latch is opened before "begin", so neither the abandoned request nor the new one is
		// held back. The restarted download then runs to FINISH.
		rest.countDown();
		send("begin", "slow");
		await(() -> at("slow", VodDownLoadStatus.FINISH));

		int broadcasts = lists.size();
		// Delete takes a "vodlist" string list rather than a vodId. Afterwards, the broadcast list
		// must be empty.
		app.sendBroadcast(new Intent(ACTION + "delete").putStringArrayListExtra("vodlist",
				new ArrayList<String>(Arrays.asList("slow"))));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(lastList().isEmpty());
		send("notifylist.service", null);
		// Exactly two more list broadcasts are expected since the count was taken: one after the
		// delete and one for "notifylist.service", which needs no vodId.
		assertEquals(broadcasts + 2, lists.size());
	}

	@Test
	public void downloadLeftUnfinishedGoesOnWhenTheServiceIsCreatedAgain() throws Exception {
		serveSlowly();
		ServiceController<LiveDownloadService> first = startService();
		send("add", "slow");
		// The first service is destroyed mid-transfer, with the row still at START.
		await(() -> at("slow", VodDownLoadStatus.START));
		first.destroy();
		rest.countDown();
		startService();
		await(() -> at("slow", VodDownLoadStatus.FINISH));
		assertDownloaded("slow");
	}
}
