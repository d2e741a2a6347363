/*
 * Runs the Gensee VOD downloader in the background. On creation it resumes unfinished tasks, and
 * after that it takes add, delete, begin and stop requests as broadcasts. The downloader calls
 * back into the service as each task prepares, starts, advances, stops, fails or finishes. Those
 * callbacks write the new status into the database row for that vod id. Every request and callback
 * ends in notifyData, which takes a snapshot of the downloader's whole list and broadcasts it so
 * screens can refresh.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Title: LiveDownloadService   运行在后台的下载服务，
 * 当任务加入、开始、关闭、下载完成等状态时  通过 notifyData 来通知用户
 * 如果有自动下一个，需开启setAutoDownloadNext；
 *
 */
public class LiveDownloadService extends Service implements
		VodDownLoader.OnDownloadListener {
	private static final String TAG = "DownloadService";
	private static final int DURTIME = 2000;
	private VodDownLoader mVodDownLoader;
	private LiveReceiver receiver;
	/**
	 * Because this is static, the sequence number sent with each list broadcast keeps counting
	 * across service instances within the process.
	 */
	private static int index = 0;
	private IntentFilter filter;
	private String currentVodId;
	private DatabaseUtil baseUtil;

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(LiveDownloadService.this);
		ChatResource.initChatResource(LiveDownloadService.this);
		// 创建对象
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		// 自动下载下一个视频
		mVodDownLoader.setAutoDownloadNext(true);
		// 获取下载列表
		List<VodDownLoadEntity> downloadList = mVodDownLoader
				.getDownloadList();
		// Re-queues each task left in a started, begun, waiting or denied state so it continues;
		// stopped, failed and finished tasks are left alone.
		for (int i = 0; i < downloadList.size(); i++) {
			int status = downloadList.get(i).getnStatus();
			if (status == VodDownLoadStatus.START.getStatus() || status == VodDownLoadStatus.BEGIN.getStatus() || status == VodDownLoadStatus.WAIT.getStatus() || status == VodDownLoadStatus.DENY.getStatus()) {
				// 开始下载
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.jinrong.tiku.live.vod.add");
		filter.addAction("com.solvito.jinrong.tiku.live.vod.delete");
		filter.addAction("com.solvito.jinrong.tiku.live.vod.begin");
		filter.addAction("com.solvito.jinrong.tiku.live.vod.stop");
		filter.addAction("com.solvito.jinrong.tiku.live.vod.notifylist.service");
		// Passing the permission means this receiver only gets broadcasts from senders that hold
		// it.
		registerReceiver(receiver, filter, "com.solvito.custom.permission", null);

	}

	/* (non-Javadoc)
	 * 当下载完成时会回调此接口，此代表回放下载完成
	 */
	@Override
	public void onDLFinish(String vodId, String localPath) {
		// Each callback loads the stored row for the id, changes its status and writes it back
		// before broadcasting; on finish, the local path of the file is saved along with the
		// status.
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, vodId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status+", localPath= " + localPath);
		
	}

	/* (non-Javadoc)
	 * 当下载进度更新时会回调此接口
	 */
	@Override
	public void onDLPosition(String vodId, int pos) {
		// Progress is not stored; each position update only rebroadcasts the downloader's list,
		// which carries the current percent.
		notifyData(6);
	}

	/* (non-Javadoc)
	 * 开始之前回调
	 */
	@Override
	public void onDLPrepare(String vodId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + vodId);
		currentVodId = vodId;
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		// Marks the row with a fixed status code here rather than with one of the
		// VodDownLoadStatus values.
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, vodId);
		notifyData(7);
	}

	/* (non-Javadoc)
	 * 当开始下载视频时会回调此接口  
	 */
	@Override
	public void onDLStart(String vodId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + vodId);
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, vodId);
		notifyData(8);
	}

	/* (non-Javadoc)
	 * 当视频状态变为停止时会回调此接口
	 */
	@Override
	public void onDLStop(String vodId) {
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		// A row whose stored status is empty is left unchanged, and nothing is broadcast.
		if("".equals(vodBean.status))
			return;
		vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, vodId);
		notifyData(9);
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// The service is not bound; clients reach it only through broadcasts.
		return null;
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {

		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before release so no further request can reach the released
		// downloader.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			String action = intent.getAction();

			Log.v("LiveLoad", "action: " + action );
			
			// Adding goes through download(), which reports queueing problems as toasts; begin
			// calls the downloader directly and shows no toast.
			if ("com.solvito.jinrong.tiku.live.vod.add".equals(action)) { //添加下载
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.jinrong.tiku.live.vod.delete".equals(action)) { //删除下载
				ArrayList<String> vodList = intent.getStringArrayListExtra("vodlist");
				mVodDownLoader.delete(vodList);
				notifyData(1);
			} else if ("com.solvito.jinrong.tiku.live.vod.begin".equals(action)) { //开始下载
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.download(vodId);
				notifyData(2);
			} else if ("com.solvito.jinrong.tiku.live.vod.stop".equals(action)) { //停止下载
				String vodId = intent.getStringExtra("vodId");
				mVodDownLoader.stop(vodId);
				notifyData(3);
			} else if ("com.solvito.jinrong.tiku.live.vod.notifylist.service".equals(action)) { //更新状态
				notifyData(4);
			}
		}

	}

	/**
	 * @Title: download
	 * @Description: 添加下载任务
	 * @param vodId 回放ID
	 */
	private void download(String vodId) {
		// Automatic continuation is switched on again with every add so the queue keeps moving
		// after this task.
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			// The return code picks the toast: codes 1 and 3 to 6 each show a message, and any
			// other code shows nothing.
			int ret = mVodDownLoader.download(vodId);

			switch (ret) {
			case 1:
				Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中",
						DURTIME).show();
				break;
			case 3:
				Toast.makeText(LiveDownloadService.this, "SD卡异常",
						DURTIME).show();
				break;
			case 4:
				Toast.makeText(LiveDownloadService.this, "目标不存在",
						DURTIME).show();
				break;
			case 5:
				Toast.makeText(LiveDownloadService.this, "传入参数为空",
						DURTIME).show();
				break;
			case 6:
				Toast.makeText(LiveDownloadService.this, "下载地址为空",
						DURTIME).show();
				break;
			default:
				break;
			}

		}

	}
	
	/**
	 * @Title: notifyData 
	 * @Description: 通过广播通知用户
	 */
	private void notifyData(int tag){
		// Copies five fields from each downloader entity into serializable VodDownEntity objects
		// so the whole list fits in one intent extra. The tag only changes logging: 5 adds a count
		// and a dump of the names.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist= new ArrayList<VodDownEntity>();
		if(tag==5)
		{
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for(int i = 0 ; i < downloadList.size(); i++)
				Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
		}
		for(int i = 0; i < downloadList.size(); i++){
			VodDownEntity  entity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		
		// Listeners receive the list under "vodentity", a constant flag of 0 and an index that
		// grows by one per broadcast.
		Intent intent = new Intent("com.solvito.jinrong.tiku.live.vod.notifyWTKlist");
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("flag", 0);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
}
