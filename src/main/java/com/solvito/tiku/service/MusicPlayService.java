/*
 * Plays one audio source at a time, either a local file or an http stream, driven by command
 * broadcasts, and reports state back through broadcasts. play, pause, stop and seekTo all act on a
 * single MediaPlayer. A worker thread broadcasts the position about once a second during playback
 * and otherwise waits on its own monitor. The paths that start playback (play, a seek that
 * resumes, onPrepared) notify that monitor to wake the thread, and onDestroy clears its loop flags
 * and notifies it once more so it can exit.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * 音乐播放服务 封装了MediaPlayer
 * 
 * 暴露了一些接口供外部使用Pause stop Play...
 * 
 */
public class MusicPlayService extends Service {
	private MediaPlayer player;
	private Thread workThread;
	/**
	 * Both flags are read by the worker thread, hence volatile: isLooper ends its loop and
	 * needUpdate stops its broadcasting.
	 */
	private volatile boolean isLooper;
	private volatile boolean needUpdate;
	private boolean isPause;
	/**
	 * Holds the last buffering percent, 0 to 100, reported for network sources; seekTo uses it to
	 * limit how far a seek may go.
	 */
	private int currentPercent =0;
	private String currentPath="";
	private int totalDuration=0;
	private boolean isFromAnaly=false;   // 是否来自于成绩分析页面
	/**
	 * Start offset in ms for analysis playback: the player seeks here once prepared, and seekTo
	 * adds it to totalDuration when computing limits.
	 */
	private int startMills=0;
	private InnerReceiver receiver;
	

	public void play(boolean fromNewMedia) {
		// Playback resumes in place only when paused and the same source is requested; any other
		// case rebuilds the player from currentPath.
		if(isPause&&!fromNewMedia){
			player.start();
		}else{
			try{
				player.reset();
				// With no path, the player is left reset and the method returns before the worker
				// is woken.
				if(currentPath.equals("")){
					return;
				}
				// Buffering starts again at zero for a new source, so network seeks are refused
				// until buffering updates arrive.
				currentPercent = 0;
				
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				if(currentPath.contains("http")){  // 网络资源
					// Streams are prepared asynchronously and started in onPrepared, while local
					// files are prepared and started here on the calling thread.
					player.prepareAsync();
					
				}else{  // 本地资源
					player.prepare();
					player.start();
				}
				
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
		}
			
		isPause = false;
		// The worker waits with synchronized(this) inside its run method, which is this same
		// Thread object, so this notify wakes it and progress broadcasts resume.
		synchronized (workThread) {
			try{
			workThread.notify();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int mills) {
		// Network sources may only seek into the buffered part, e.g. totalDuration 200000 ms at
		// 40% buffered gives seekablePos 80000, so a seek to 90000 is ignored.
		int seekablePos = totalDuration * currentPercent / 100;
		int totalMills = totalDuration;
		if (isFromAnaly) {
			seekablePos = ( totalDuration + startMills ) * currentPercent / 100;
			totalMills = totalDuration + startMills;
		}
		// Local files are fully seekable, so only the 0 to totalMills range applies; for example,
		// 90000 ms in a 200000 ms file is accepted.
		if(!currentPath.contains("http")){
			seekablePos = totalMills;
		}
		
		
		if( (mills >=0) && (mills < totalMills) && mills < seekablePos  ){ 
			player.seekTo(mills);
			
			// A seek made while paused also resumes playback and wakes the progress thread.
			if (isPause) {
				player.start();
				isPause = false;
				synchronized (workThread) {
					try{
						workThread.notify();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		// Broadcasts playState 4 on completion; because the error listener returns false,
		// MediaPlayer also calls this after an error.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.jinrong.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 4);
				sendBroadcast(intent);

			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				// For analysis playback, the duration given in the intent is kept and playback
				// jumps to startMills; otherwise the real duration is read from the prepared
				// player.
				if (isFromAnaly) {
					mp.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				mp.start();

				synchronized (workThread) {
					try{
					workThread.notify();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				 // 发送准备完成广播--->停止loading
				Intent intent = new Intent(
						"com.solvito.jinrong.tiku.action.PLAY_STATE");
				intent.putExtra("playState", 1);
				if (!isFromAnaly) {
					// 玩玩正常播放流程
					intent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(intent);
			}
		});

		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;

				Intent updateBufferIntent = new Intent(
						"com.solvito.jinrong.tiku.action.CURRENT_MUSIC_CHANGED");
				updateBufferIntent.putExtra(
						"secondaryProgress", percent);
				sendBroadcast(updateBufferIntent);
			}
		});
		
		/**
		 * 发送更新进度message
		 */
		
		needUpdate=true;
		isLooper=true;
		workThread = new Thread() {
			@Override	
			public void run() {
				// While playing, the loop sends a position about once a second; when paused or
				// idle it blocks until notified instead of polling.
				while (isLooper) {		
					if(needUpdate){
						if (player.isPlaying()) {
							Intent intent = new Intent(
									"com.solvito.jinrong.tiku.action.PLAY_UPDATE_PROGRESS");
							intent.putExtra("currentProgress",
									player.getCurrentPosition());
							sendBroadcast(intent);
							try {
								sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						} else {
							synchronized (this) {
								try {
									if (isLooper && !player.isPlaying()) // checked under the monitor, so no notify is missed
										wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					}else{
						// When needUpdate is off, the thread waits for a notify, and onDestroy
						// supplies the last one after clearing isLooper.
						synchronized (this) {
							try {
								if (isLooper)
									wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
				}
			}

		};
		workThread.start();
		
		/**
		 * 注册Receiver-->接收各种消息
		 */
		receiver=new InnerReceiver();
		IntentFilter intentFilter=new IntentFilter();
		intentFilter.addAction("com.solvito.jinrong.tiku.action.PAUSE");
		intentFilter.addAction("com.solvito.jinrong.tiku.action.STOP");
		intentFilter.addAction("com.solvito.jinrong.tiku.action.PLAY");
		intentFilter.addAction("com.solvito.jinrong.tiku.action.SEEKTO");
		intentFilter.addAction("com.solvito.jinrong.tiku.action.PLAY_STOP_SERVICE");
		intentFilter.addAction("com.solvito.jinrong.tiku.action.ACTIVITY_STARTED");
		intentFilter.addAction("com.solvito.jinrong.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, intentFilter,"com.solvito.custom.permission",null);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The flags are cleared before the notify so the woken thread leaves its loop instead of
		// waiting again.
		isLooper=false;
		needUpdate=false;
		isPause=false;
		synchronized (workThread) {
			try{
				workThread.notify();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		player.release();
		unregisterReceiver(receiver);
	}

	/***
	 * Service不绑定
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * 类-说明：内部广播接收器 接收Activity端发来的消息，来调节播放状态~
	 */
	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.jinrong.tiku.action.PLAY".equals(action)) {     // 播放音乐
				
					// newmedia defaults to true, so a PLAY without that extra is treated as a new
					// source; false resumes a paused track.
					boolean isNewMedia = intent.getBooleanExtra("newmedia", true);
					if (isNewMedia) {
						player.reset();
					}
					if (isNewMedia) {
						currentPath = intent.getStringExtra("newmediapath");
						isFromAnaly = intent.getBooleanExtra("fromanaly",false);
						
						// Analysis playback also takes its known duration and start offset from
						// the intent, because in that case totalDuration is not read from the
						// player.
						if(isFromAnaly){
							currentPath = intent.getStringExtra("newmediapath");
							totalDuration = intent.getIntExtra("playduration", 0);
							startMills = intent.getIntExtra("playstartmills", 0);
						}
					}
					play(isNewMedia);
			}else if("com.solvito.jinrong.tiku.action.PAUSE".equals(action)){   // 暂停
				pause();
			}else if("com.solvito.jinrong.tiku.action.STOP".equals(action)){    // 停止
				stop();
			}else if("com.solvito.jinrong.tiku.action.SEEKTO".equals(action)){  // seekto
				int currentProgress = intent.getIntExtra("currentProgress", 0);
				seekTo(currentProgress);
			}else if("com.solvito.jinrong.tiku.action.PLAY_STOP_SERVICE".equals(action)){    // 停止Service
				// Progress broadcasts are switched off before stopSelf; onDestroy then ends the
				// worker and releases the player.
				needUpdate=false;
				stopSelf();
			}
		}
	}


}
