/*
 * Shows a live camera preview over Wi-Fi with LibVLC and lets the user switch between video and
 * photo mode, record, take snapshots, or open the album, settings or power-off action. Commands go
 * out through CameraRequest, and their results come back in the listener callbacks at the end of
 * the class. onResume posts a connect message to a worker HandlerThread, which opens a TCP socket
 * to port 3333 and starts a reader thread. That thread decodes camera notifications into shared
 * flags and counters. A one-second Timer polls those flags and posts messages to a main-thread
 * Handler, which updates the UI, restarts the stream and sends battery and keep-alive requests.
 * onCreate builds the views before the timer and builds the timer before the player, because the
 * player posts to the timer's handler.
 */
package com.prirelio.sjcam;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prirelio.actioncamera.R;
import com.prirelio.fragment.PlaybackActivity;
import com.prirelio.network.CameraRequest;
import com.prirelio.widget.MyLoadingDialog;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Receives surface callbacks and VLC layout changes for the preview surface, and CameraRequest
 * results for every command sent from the buttons and the timer.
 */
public class PreviewActivity extends Activity implements SurfaceHolder.Callback, IVLCVout.OnNewVideoLayoutListener, CameraRequest.OnCameraRequestListener {

	public static final String TAG = "Zeo/PreviewActivity";
	/**
	 * Static so the reader thread can see it; it is set false in onStop before the socket is
	 * closed, so the resulting read failure is not reported as a disconnect.
	 */
	public static boolean isAppAlive = true;

	/**
	 * Message codes for handlerCamReq on the worker thread; they share values with the timer codes
	 * below, but each set goes to a different handler.
	 */
	private static final int MSG_SOCKET_CONNECT = 0;
	private static final int MSG_SOCKET_DISCONNECT = 1;

	/**
	 * Message codes for pSystemTimerHandler, which runs on the main thread and is fed by the timer
	 * task, the callbacks and delayed posts.
	 */
	private static final int MSG_REC_STATUS_CHANGE = 0;
	private static final int MSG_REC_TIMER_CHANGE = 1;
	private static final int MSG_BAT_STATUS_CHANGE = 2;
	private static final int MSG_PIC_LEFT_CHANGE = 3;
	private static final int MSG_DELAY_OPEN_STREAM = 4;
	private static final int MSG_WIFI_SPEED_CHANGE = 5;
	private static final int MSG_DELAY_CHECK_MODE = 10;
	private static final int MSG_DELAY_DONEXTACTION = 11;
	private static final int MSG_KEEP_CAM_ALIVE = 20;

	public MyLoadingDialog dlgLoading;
	public PreviewActivity _instance = null;

	/**
	 * Created in initEventHandler on htCamCmd's looper and set to null in onDestroy; the reader
	 * thread, the timer task and onResume all post to it.
	 */
	private static CamReqHandler handlerCamReq;
	private HandlerThread htCamCmd;
	private Socket mSocket;
	private InputStream mInputS;

	private RelativeLayout layoutControlP;
	private TextView infoVideoTimeP;

	private TextView infoCamP;
	private TextView infoWiFiSpeedP;
	private ImageView btnBackP;
	private ImageView btnPowerP;
	private ImageView imgBatteryP;
	private TextView txtBatteryP;
	private ImageView imgWiFiP;
	private TextView txtPlayerInfo;
	private Button btnExitP;

	private ImageView btnVideoModeP;
	private ImageView btnPhotoModeP;
	private ImageView btnVideoTimerP;
	private ImageView btnPhotoTimerP;
	private ImageView btnLightOpenP;

	private ImageView btnAlbumP;
	private ImageView btnSettingsP;
	private ImageView btnStartP;

	private RelativeLayout layoutControlL;
	private TextView infoVideoTimeL;

	private TextView infoCamL;
	private TextView infoWiFiSpeedL;
	private ImageView imgBatteryL;
	private TextView txtBatteryL;
	private ImageView imgWiFiL;

	private ImageView btnVideoModeL;
	private ImageView btnPhotoModeL;
	private ImageView btnVideoTimerL;
	private ImageView btnPhotoTimerL;
	private ImageView btnLightOpenL;

	private ImageView btnStartL;

	/**
	 * Indexes into the resolution lists in ui_updateCameraDPI, filled from settings keys "2002"
	 * and "1002".
	 */
	private int video_dpi = 0;
	private int pic_dpi = 0;

	private String G_strMcuName = null;
	private String G_strOTG = null;
	private String G_strProjectID = null;
	/**
	 * Mode 1 plays the RTSP stream and drives recording, and mode 0 plays the HTTP stream on port
	 * 8192 and drives snapshots. The start button treats 3 like 1 and 4 like 0. The value is read
	 * from and saved to the "Camera Mode" preference.
	 */
	private int G_nDevMode = 1;
	/**
	 * Set by camDidGetSDFreeSpaceSucc and handed to the album and settings screens through
	 * preferences.
	 */
	private float G_fSDFreeSpace = 0;

	/**
	 * Debounce for the buttons: a click clears it and posts MSG_DELAY_DONEXTACTION 2000 ms later
	 * to set it again, so further taps within those two seconds do nothing.
	 */
	private boolean isDoNextAction = true;
	private boolean isKeepCamAlive = true;
	/**
	 * Incremented each timer tick while not recording; when it passes 20 (the 21st tick) a
	 * model-ID request is sent. Every command the screen sends resets it, so the ping only goes
	 * out after about 21 idle seconds.
	 */
	private int nKeepCamAliveCount = 0;
	/**
	 * Flipped on each timer display update so the dot before the recording time blinks.
	 */
	private boolean isRecDotShown = true;

	// Video Player	
	private WifiManager wifiManager;
	private SurfaceView viewSurface;
	private SurfaceHolder holderSurface;

	private LibVLC libVLC = null;
	private MediaPlayer mediaPlayer = null;
	private IVLCVout outVLC = null;
	private int nVideoW;
	private int nVideoH;
	private int nAppOrientation;

	/**
	 * Empty, so LibVLC starts with its default options.
	 */
	private ArrayList<String> options = new ArrayList<String>();

	private ImageView imgFake;

	private Timer pSystemTimer = null;
	private TimerTask pSystemTimerTask = null;
	private Handler pSystemTimerHandler = null;

	/**
	 * Set by the reader thread or the callbacks and cleared or consumed by the timer task, which
	 * turns them into UI messages.
	 */
	private boolean isUpdateRecStatus = false;
	private boolean isUpdateRecTimer = false;
	private boolean isUpdateBatStatus = false;
	private boolean isUpdateWiFiSpeed = false;
	private boolean isUpdatePhotoLeft = false;


	/**
	 * nRecTimerCountCur holds the latest value from key "2020"; nRecTimerCount is the value on
	 * screen, and the timer copies one into the other only when they differ.
	 */
	private int nRecTimerCountCur = 0;
	private int nRecTimerCount = 0;

	/**
	 * Starts at -1, which ui_updateBattery draws as battery05 until the camera reports a level
	 * from 0 to 4.
	 */
	private int nBatteryStatus = -1;
	private int nWiFiSpeedCount = 0;
	private int nPhotoLeft = -1;
	/**
	 * Ticks since the last battery reply; replies to "9019" and camDidGetBatteryStatusSucc reset
	 * it, and the timer treats more than 30 ticks as a lost connection.
	 */
	private int nSocketConnect = 0;
	private boolean isSocketConnect = false;
	/**
	 * Starts at 58 so the first tick already exceeds 10 (58 + 1 = 59) and requests the battery at
	 * once; after that a request goes out every 11 ticks.
	 */
	private int nUpdateBatteryCount = 58;

	/**
	 * Counts every touch event delivered to the activity, including moves, so the landscape bar
	 * toggles on every seventh event rather than every seventh tap.
	 */
	private int nTouchChkCount = 0;

	private MyClickListener handlerClick;

	public static boolean Camera_isRecording = false;
	/**
	 * Static and taken when the class loads, so the first speed reading is measured against this
	 * baseline.
	 */
	public static int lastDataSizeLog = (int)(TrafficStats.getTotalRxBytes() / 1024);

	private CameraRequest cameraRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The no-title feature has to be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_preview);

		// Reads what an earlier screen stored; a missing name or ID becomes "error", which also
		// counts as not containing "675".
		SharedPreferences sp = getSharedPreferences("Share Data", MODE_PRIVATE);
		G_strMcuName = sp.getString("Camera Name", "error");
		G_strProjectID = sp.getString("Product ID", "error");
		G_strOTG = sp.getString("OTG Apple", "error");
		G_nDevMode = sp.getInt("Camera Mode", 1);

		isAppAlive = true;
		_instance = this;
		isUpdateWiFiSpeed = true;

		// Only names that don't contain "675" enable the timer's periodic battery polling from the
		// start; for "675" names the flag is raised later by "9019" notifications.
		if(!G_strMcuName.contains("675")) {
			isUpdateBatStatus = true;
		}

		// handlerClick is created in initPreviewView before any listener is set, and
		// pSystemTimerHandler in system_initTimer before initPreviewPlayer posts to it.
		initCameraRequest();
		initPreviewView();	
		initWiFiStatusHandler();	
		initEventHandler();
		system_initTimer();
		initPreviewPlayer();		
	}

	@Override
	protected void onResume() {
		super.onResume();
		isAppAlive = true;

		isKeepCamAlive = true;
		nKeepCamAliveCount = 0;

		// Each resume connects anew: the worker thread opens a socket and starts a new reader
		// thread.
		handlerCamReq.sendEmptyMessage(MSG_SOCKET_CONNECT);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Reapplies the last known video size to the new screen shape; setSize returns early if no
		// size is known yet.
		setSize(nVideoW, nVideoH);

		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutControlP.setVisibility(View.VISIBLE);
			layoutControlL.setVisibility(View.INVISIBLE);
			nAppOrientation = Configuration.ORIENTATION_PORTRAIT;
		} 
		else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutControlP.setVisibility(View.GONE);
			layoutControlL.setVisibility(View.VISIBLE);
			nAppOrientation = Configuration.ORIENTATION_LANDSCAPE;
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// isAppAlive must be false before closeSocketConn so the reader thread exits without
		// posting a disconnect.
		isAppAlive = false;
		isKeepCamAlive = false;
		closeSocketConn();
		// Leaving the screen finishes it, so coming back always goes through onCreate again.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences sp = getSharedPreferences("Share Data", MODE_PRIVATE);
		// Saved so the next screen opens in the mode last reported by the camera.
		sp.edit().putInt("Camera Mode", G_nDevMode).commit();

		isAppAlive = false;
		isKeepCamAlive = false;
		isUpdateBatStatus = false;
		isUpdateWiFiSpeed = false;
		isUpdateRecStatus = false;
		isUpdatePhotoLeft = false;
		isSocketConnect = false;
		isUpdateRecTimer = false;
		closeSocketConn();
		// Stops the polling and drops queued main-thread messages, such as a pending
		// MSG_DELAY_OPEN_STREAM, before the player is released.
		pSystemTimer.cancel();
		pSystemTimerHandler.removeCallbacksAndMessages(null);
		ui_updateLoading(false);

		try {
			// The surface is hidden and playback stopped before the VLC views are detached and the
			// player and library released. Each cleanup step has its own try so one failure does
			// not skip the rest.
			viewSurface.setVisibility(View.INVISIBLE);
			vlcStopMedia();
			outVLC.detachViews();
			holderSurface = null;
			mediaPlayer.release();
			libVLC.release();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}	

		try {
			// Clears queued connect or disconnect messages, then ends the worker looper; onResume
			// would fail on the null handler, but onStop has already finished the activity.
			handlerCamReq.removeCallbacksAndMessages(null);
			handlerCamReq = null;
			htCamCmd.quit();
		} catch (Exception e) {
			e.printStackTrace();
		} 
		try {			
			// Pairs with the registration in initWiFiStatusHandler.
			unregisterReceiver(handleWiFiStatus);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Asks the runtime to run pending finalizers and collect garbage after the native player
		// has been released.
		System.runFinalization();
		System.gc();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		nTouchChkCount++;
		// Greater than 6 means the seventh event; the count then starts over, and only landscape
		// mode reacts.
		if (nTouchChkCount > 6) {
			nTouchChkCount = 0;
			if (nAppOrientation == Configuration.ORIENTATION_LANDSCAPE) {
				if (layoutControlL.getVisibility() == View.VISIBLE) {
					layoutControlL.setVisibility(View.INVISIBLE);
				} 
				else {
					layoutControlL.setVisibility(View.VISIBLE);
				}
			}
		}
		return super.onTouchEvent(event);
	}

	private void initControlViewP() {
		layoutControlP = findViewById(R.id.layout_control_p);

		infoVideoTimeP = findViewById(R.id.video_time_p);

		initTopBarP1();
		initTopBarP2();

		initBottomBarP1();
		initBottomBarP2();

	}

	private void initTopBarP1() {
		infoCamP = findViewById(R.id.info_text_p);
		infoWiFiSpeedP = findViewById(R.id.wifi_speed_p);
	}

	private void initTopBarP2() {
		btnBackP = findViewById(R.id.back_button_p);
		btnPowerP = findViewById(R.id.power_button_p);
		imgBatteryP = findViewById(R.id.battery_info_p);
		imgWiFiP = findViewById(R.id.wifi_info_p);
		txtBatteryP = findViewById(R.id.txt_battery_p);
		btnExitP = findViewById(R.id.btn_exit_p);

		btnBackP.setOnClickListener(handlerClick);
		btnPowerP.setOnClickListener(handlerClick);
		btnExitP.setOnClickListener(handlerClick);

	}

	private void initBottomBarP1() {
		btnVideoModeP = findViewById(R.id.video_mode_p);
		btnPhotoModeP = findViewById(R.id.photo_mode_p);
		btnVideoTimerP = findViewById(R.id.video_leap_mode_p);
		btnPhotoTimerP = findViewById(R.id.photo_leap_mode_p);
		btnLightOpenP = findViewById(R.id.light_mode_p);

		btnVideoModeP.setOnClickListener(handlerClick);
		btnPhotoModeP.setOnClickListener(handlerClick);
		btnVideoTimerP.setOnClickListener(handlerClick);
		btnPhotoTimerP.setOnClickListener(handlerClick);
		btnLightOpenP.setOnClickListener(handlerClick);
	}

	private void initBottomBarP2() {
		btnAlbumP = findViewById(R.id.album_button_p);
		btnSettingsP = findViewById(R.id.setting_button_p);
		btnStartP = findViewById(R.id.bt_start_stop_p);

		btnAlbumP.setOnClickListener(handlerClick);
		btnSettingsP.setOnClickListener(handlerClick);
		btnStartP.setOnClickListener(handlerClick);
	}

	private void initControlViewL() {
		layoutControlL = findViewById(R.id.layout_control_l);

		infoVideoTimeL = findViewById(R.id.video_time_l);

		initTopBarL1();
		initTopBarL2();

		initBottomBarL1();
		initBottomBarL2();
	}

	private void initTopBarL1() {
		infoCamL = findViewById(R.id.info_text_l);
		infoWiFiSpeedL = findViewById(R.id.wifi_speed_l);
	}

	private void initTopBarL2() {
		imgBatteryL = findViewById(R.id.battery_info_l);
		imgWiFiL = findViewById(R.id.wifi_info_l);		
		txtBatteryL = findViewById(R.id.txt_battery_l);
		txtBatteryL.setText(getString(R.string.L_charging));
	}

	private void initBottomBarL1() {
		btnVideoModeL = findViewById(R.id.video_mode_l);
		btnPhotoModeL = findViewById(R.id.photo_mode_l);
		btnVideoTimerL = findViewById(R.id.video_leap_mode_l);
		btnPhotoTimerL = findViewById(R.id.photo_leap_mode_l);
		btnLightOpenL = findViewById(R.id.light_mode_l);

		btnVideoModeL.setOnClickListener(handlerClick);
		btnPhotoModeL.setOnClickListener(handlerClick);
		btnVideoTimerL.setOnClickListener(handlerClick);
		btnPhotoTimerL.setOnClickListener(handlerClick);
		btnLightOpenL.setOnClickListener(handlerClick);
	}

	private void initBottomBarL2() {
		btnStartL = findViewById(R.id.bt_start_stop_l);
		btnStartL.setOnClickListener(handlerClick);
	}

	private void initPreviewView() {
		// Must exist before the bar init methods call setOnClickListener, or the buttons would get
		// a null listener.
		handlerClick = new MyClickListener();

		imgFake = findViewById(R.id.fake_image);

		initPlayerInfoText();
		initControlViewP();
		initControlViewL();

		// Chooses the starting bar from the current orientation; the portrait bar becomes GONE in
		// landscape, while the landscape bar is only INVISIBLE in portrait.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layoutControlP.setVisibility(View.GONE);
			layoutControlL.setVisibility(View.VISIBLE);
			nAppOrientation = Configuration.ORIENTATION_LANDSCAPE;
		} 
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			layoutControlP.setVisibility(View.VISIBLE);
			layoutControlL.setVisibility(View.INVISIBLE);
			nAppOrientation = Configuration.ORIENTATION_PORTRAIT;
		}
	}

	private void initEventHandler()
	{
		// All socket connects run on this thread, since Socket.connect blocks.
		htCamCmd = new HandlerThread("WorkerThread");
		htCamCmd.start();

		handlerCamReq = new CamReqHandler(htCamCmd.getLooper(), this);
	}

	private class CamReqHandler extends Handler
	{

		private WeakReference<PreviewActivity> mOwner;

		public CamReqHandler(Looper loop, PreviewActivity owner)
		{
			super(loop);
			mOwner = new WeakReference<PreviewActivity>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			// The activity is taken from a weak reference, so the handler does not hold the screen
			// in memory.
			PreviewActivity activity = mOwner.get();
			switch (msg.what) {
			case MSG_SOCKET_CONNECT:
			{
				// If the connect fails, mInputS stays null, so the reader thread's loop condition
				// fails and it ends at once, while the posted disconnect closes the screen.
				initSocketConn();
				readSocketData(cameraRequest);
			}
			break;
			case MSG_SOCKET_DISCONNECT:
			{
				isSocketConnect = false;
				Toast.makeText(activity, getString(R.string.disconnect), Toast.LENGTH_SHORT).show();
				// Drops any other pending socket messages before the screen closes.
				removeCallbacksAndMessages(null);
				activity.finish();
			}
			break;
			}
		}
	}

	private class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Every tap plays the scale animation, including taps that are then refused.
			Animation animation = AnimationUtils.loadAnimation(PreviewActivity.this, R.anim.scale_imageview);
			v.startAnimation(animation);
			switch (v.getId()) {
			case R.id.back_button_p:
			{
				finish();
			}
			break;
			case R.id.btn_exit_p:
			{
				// Confirming sets the application-wide exit flag before finishing; Cancel just
				// closes the dialog.
				new AlertDialog.Builder(PreviewActivity.this)
				.setTitle(getResources().getString(R.string.L_warning))
				.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(getResources().getString(R.string.L_set_exitfunc))
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyApplication._instance.isPreviewExit = true;
						finish();
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// nothing
					}
				}).show();
			}
			break;
			case R.id.power_button_p:
			{
				if(Camera_isRecording) {
					Toast.makeText(getApplicationContext(), getString(R.string.cant_change), Toast.LENGTH_SHORT).show();
					break;
				}
				// Request code -1 lets camDidSendCmdSucc recognise this command and finish the
				// screen once the camera confirms it.
				cameraRequest.sendCmd(-1, "3007", "4");
			}
			break;
			case R.id.video_mode_p:
			case R.id.video_mode_l:
			{
				// do video mode
				if(Camera_isRecording) {
					Toast.makeText(getApplicationContext(), getString(R.string.cant_change), Toast.LENGTH_SHORT).show();
					break;
				}

				// Only switches when the camera is not already in video mode. The stream is
				// stopped and the loading dialog shown; camDidSetModeSucc(1) then starts the RTSP
				// stream again.
				if(G_nDevMode != 1) {
					if (isDoNextAction) {
						isDoNextAction = false;
						pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_DONEXTACTION, 2000);
						viewSurface.setVisibility(View.INVISIBLE);
						vlcStopMedia();

						ui_updateLoading(true);
						nKeepCamAliveCount = 0;
						cameraRequest.setCameraMode(1);
					}
				}
			}
			break;
			case R.id.photo_mode_p:
			case R.id.photo_mode_l:
			{
				// do photo mode
				if(Camera_isRecording) {
					Toast.makeText(getApplicationContext(), getString(R.string.cant_change), Toast.LENGTH_SHORT).show();
					break;
				}

				// Unlike the video branch, vlcStopMedia isn't called here; camDidSetModeSucc(0)
				// sets the HTTP media, plays it and shows the surface.
				if(G_nDevMode != 0) {
					if (isDoNextAction) {
						isDoNextAction = false;
						pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_DONEXTACTION, 2000);
						viewSurface.setVisibility(View.INVISIBLE);

						ui_updateLoading(true);
						nKeepCamAliveCount = 0;							
						cameraRequest.setCameraMode(0);
					}
				}


			}
			break;
			case R.id.album_button_p:
			{
				if(Camera_isRecording) {
					Toast.makeText(getApplicationContext(), getString(R.string.cant_change), Toast.LENGTH_SHORT).show();
					break;
				}

				if (isDoNextAction) {
					isDoNextAction = false;
					pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_DONEXTACTION, 2000);

					// Mode, free space and the "OTG Apple" value are stored for PlaybackActivity;
					// each edit is committed on its own.
					SharedPreferences sp = getSharedPreferences("Share Data", MODE_PRIVATE);					
					sp.edit().putString("OTG Apple", G_strOTG).commit();
					sp.edit().putInt("Camera Mode", G_nDevMode).commit();
					sp.edit().putFloat("SD Free Space", G_fSDFreeSpace).commit();

					Intent i = new Intent(PreviewActivity.this, PlaybackActivity.class);
					startActivity(i);
					finish();
				}
			}
			break;
			case R.id.bt_start_stop_p:
			case R.id.bt_start_stop_l:
			{
				// do start video record / take picture			
				if (isDoNextAction) {
					isDoNextAction = false;
					pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_DONEXTACTION, 2000);

					// In modes 1 and 3 recording is toggled: the preview stops and the loading
					// dialog stays until camDidRecordSucc or camDidRecordFail. A successful toggle
					// raises isUpdateRecStatus, so the timer restarts the RTSP stream.
					if (G_nDevMode == 1 || G_nDevMode == 3) {
						viewSurface.setVisibility(View.INVISIBLE);
						vlcStopMedia();

						ui_updateLoading(true);

						if (!Camera_isRecording) {
							nKeepCamAliveCount = 0;
							cameraRequest.setCameraRecord(1);
						} 
						else {
							nKeepCamAliveCount = 0;
							cameraRequest.setCameraRecord(0);
						}
					} 
					else if (G_nDevMode == 0 || G_nDevMode == 4) {
						nKeepCamAliveCount = 0;
						cameraRequest.setCameraSnapshot();
					}
					else {
						Toast.makeText(getApplicationContext(), getString(R.string.nores), Toast.LENGTH_SHORT).show();
					}
				}
			}
			break;
			case R.id.setting_button_p:
			{
				if(Camera_isRecording) {
					Toast.makeText(getApplicationContext(), getString(R.string.cant_change), Toast.LENGTH_SHORT).show();
					break;
				}

				if (isDoNextAction) {
					isDoNextAction = false;
					pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_DONEXTACTION, 2000);
					nKeepCamAliveCount = 0;

					// Project IDs containing "Z07" first ask the camera for mode 2, and
					// camDidSetModeSucc(2) opens the settings screen; every other ID opens it
					// directly.
					if(G_strProjectID.contains("Z07")) {					
						cameraRequest.setCameraMode(2);
					}
					else {	
						SharedPreferences sp = getSharedPreferences("Share Data", MODE_PRIVATE);
						sp.edit().putInt("Camera Mode", G_nDevMode).commit();
						sp.edit().putFloat("SD Free Space", G_fSDFreeSpace).commit();

						Intent i = new Intent(PreviewActivity.this, SettingsActivity.class);
						startActivity(i);	
						finish();
					}
				}
			}
			break; 
			}
		}
	}

	private BroadcastReceiver handleWiFiStatus = new BroadcastReceiver() { 
		@Override 
		public void onReceive(Context context, Intent intent){
			String action = intent.getAction(); 
			if (action == null) 
				return;
			if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {				
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if ((wifiInfo != null) && (wifiInfo.getSSID() != null)) {
					// Update Camera Signal
					int rssi = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 4);
					if (rssi == 0) {
						imgWiFiP.setImageResource(R.drawable.wifi_1);
						imgWiFiL.setImageResource(R.drawable.wifi_1);
					} 					
					else if (rssi == 1){
						imgWiFiP.setImageResource(R.drawable.wifi_2);
						imgWiFiL.setImageResource(R.drawable.wifi_2);
					}
					else if (rssi == 2){
						imgWiFiP.setImageResource(R.drawable.wifi_3);
						imgWiFiL.setImageResource(R.drawable.wifi_3);
					}
					else if (rssi == 3){
						imgWiFiP.setImageResource(R.drawable.wifi_4);
						imgWiFiL.setImageResource(R.drawable.wifi_4);
					}					
				}
			}
		} 
	};

	private void initWiFiStatusHandler() {
		// The application context gives a WifiManager that is not tied to this activity's
		// lifetime.
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);

		// Unregistered in onDestroy; the receiver then updates the Wi-Fi icons whenever signal
		// strength changes.
		registerReceiver(handleWiFiStatus, filter);
	}

	private void initPlayerInfoText() {
		txtPlayerInfo = findViewById(R.id.txt_player_info);
	}

	// <-- Video Player

	private void initPreviewPlayer() {

		try
		{
			// Must run first, since it creates the player that vlcSetMedia and vlcPlayMedia use.
			vlcInit();
			// The surface stays hidden until MSG_DELAY_OPEN_STREAM shows it: after 1000 ms for the
			// RTSP video stream and 100 ms for the photo stream. Any other mode asks the camera
			// for video mode, and camDidSetModeSucc(1) then starts the stream.
			if (G_nDevMode == 1) {
				vlcSetMedia("rtsp://" + CameraRequest.getCameraAddress() + "/xxx.mov");
				vlcPlayMedia();
				ui_updatePreviewView();

				pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_OPEN_STREAM, 1000);
			} 
			else if (G_nDevMode == 0) {
				vlcSetMedia("http://" + CameraRequest.getCameraAddress() + ":8192");
				vlcPlayMedia();
				ui_updatePreviewView();

				pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_OPEN_STREAM, 100);
			} 
			else {
				nKeepCamAliveCount = 0;
				cameraRequest.setCameraMode(1);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Error creating player!", Toast.LENGTH_LONG).show();
		}		
	}

	private void vlcInit() {
		viewSurface = findViewById(R.id.main_surface);
        viewSurface.setKeepScreenOn(true);
		// Hidden until a stream is opened; MSG_DELAY_OPEN_STREAM or camDidSetModeSucc(0) makes it
		// visible.
		viewSurface.setVisibility(View.INVISIBLE);
		holderSurface = viewSurface.getHolder();
		// Lets surfaceCreated attach the VLC output once the surface exists.
		holderSurface.addCallback(this);

		libVLC = new LibVLC(getApplication(), options);

		// A previous player is stopped and released only while it is playing; on the first call
		// from onCreate mediaPlayer is still null.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		mediaPlayer = new MediaPlayer(libVLC);
		outVLC = mediaPlayer.getVLCVout();
	}

	private void vlcSetMedia(String path) {
		Uri uri_media = Uri.parse(path);
		Media media = new Media(libVLC, uri_media);
		mediaPlayer.setMedia(media);
	}

	private void vlcPlayMedia() {
		mediaPlayer.play();
	}

	private void vlcStopMedia() {
		mediaPlayer.stop();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			holderSurface = holder;
			// Binds VLC output to the new surface; attachViews(this) makes this activity the
			// listener that receives onNewVideoLayout.
			outVLC.setVideoSurface(holder.getSurface(), holder);
			outVLC.attachViews(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mediaPlayer != null) {
			holderSurface = holder;
			// Tells VLC the surface's pixel size so it can scale its output.
			outVLC.setWindowSize(width, height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			outVLC.detachViews();
		}
	}

	@Override
	public void onNewVideoLayout(IVLCVout vlcVout, int width, int height, int visibleWidth, int visibleHeight, int sarNum, int sarDen) {
		// Ignores layouts from any output other than this player's.
		if (vlcVout == outVLC) {
			setSize(width, height);
		}
	}

	/**
	 * Set video size values
	 * @param width
	 * @param height
	 */
	private void setSize(int width, int height) {
		nVideoW = width;
		nVideoH = height;
		// A product of 1 or less covers 0x0 before any video is known; the size is still stored so
		// onConfigurationChanged can apply it later.
		if (nVideoW * nVideoH <= 1 || holderSurface == null || viewSurface == null) {
			return;
		}
		// get screen size
		int w = getWindow().getDecorView().getWidth();
		int h = getWindow().getDecorView().getHeight();
		boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// The decor view may still have the old shape after a rotation, so width and height are
		// swapped until w is the longer side in landscape and the shorter one in portrait.
		if (w > h && isPortrait || w < h && !isPortrait) {
			int i = w;
			w = h;
			h = i;
		}

		float videoAR = (float) nVideoW / (float) nVideoH;
		float screenAR = (float) w / (float) h;

		// Fits the video inside the screen. For a 1080x1920 portrait screen (0.5625) and 1280x720
		// video (1.78), h becomes 1080 / 1.78 ≈ 607, giving 1080x607. For a 1920x1080 screen and
		// 640x480 video (1.33), w becomes 1080 * 1.33 = 1440, giving 1440x1080.
		if (screenAR < videoAR)
			h = (int) (w / videoAR);
		else
			w = (int) (h * videoAR);

		// force surface buffer size
		holderSurface.setFixedSize(nVideoW, nVideoH);

		// set display size
		ViewGroup.LayoutParams lp = viewSurface.getLayoutParams();
		lp.width = w;
		lp.height = h;
		viewSurface.setLayoutParams(lp);
		viewSurface.invalidate();
	}

	// Video Player -->

	private void initCameraRequest() {
		cameraRequest = new CameraRequest(this);
		// All command results from cameraRequest come back through the listener methods of this
		// class.
		cameraRequest.setOnCameraRequestListener(this);

		nKeepCamAliveCount = 0;
	}

	private void initSocketConn() {
		try {
			mSocket = new Socket();
			// The camera's address comes from CameraRequest; if the connect throws,
			// MSG_SOCKET_DISCONNECT toasts and finishes the screen.
			mSocket.connect(new InetSocketAddress(CameraRequest.getCameraAddress(), 3333));
			mInputS = new DataInputStream(mSocket.getInputStream());
		} 
		catch (Exception e) {
			e.printStackTrace();
			handlerCamReq.sendEmptyMessage(MSG_SOCKET_DISCONNECT);
		}
	}

	private void closeSocketConn() {
		// Acts only on a connected socket. Clearing the fields does not stop the reader thread,
		// which holds its own references; it ends when its blocked read fails on the closed
		// socket.
		if ((mSocket != null) && mSocket.isConnected()) {
			try {
				mInputS.close();
				mInputS = null;
				mSocket.close();
				mSocket = null;
				nSocketConnect = 0;
				isSocketConnect = false;
				System.gc();
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void readSocketData(final CameraRequest req) {
		// The reader keeps its own socket and stream, as closeSocketConn clears the fields.
		final Socket socket = mSocket;
		final InputStream inputS = mInputS;
		new Thread(new Runnable() {
			public void run() {
				byte[] in_buf = new byte[1024];
				// Each read of up to 1024 bytes is decoded on its own, and nothing is carried over
				// to the next read. The loop ends when the socket is closed or a read fails.
				while (socket != null && socket.isClosed() == false && inputS != null) {
					try {
						// Set on each pass so the timer's 30-tick watchdog runs while the reader
						// is alive.
						isSocketConnect = true;

						// Read Socket Packet
						int length = inputS.read(in_buf, 0, in_buf.length);
						if (length < 0) {
							throw new EOFException("camera closed the socket");
						}
						if (length > 0) {
							String xml_data = new String(in_buf, 0, length);

							// Returns key-to-integer pairs for this chunk, or null, in which case
							// the chunk is skipped.
							HashMap<String, Integer> map_obj = req.xmlStreamDecode2(xml_data);
							if (map_obj != null) {
								if (map_obj.containsKey("3020")) {
									int ret = map_obj.get("3020") .intValue();
									// Video record state change
									if (ret == 8 && Camera_isRecording == false) {
										G_nDevMode = 1;
										Camera_isRecording = true;
										isUpdateRecStatus = true;
										isUpdateRecTimer = true;
										nRecTimerCount = 0;
									} 
									else if (ret == 9 && Camera_isRecording == true) {
										G_nDevMode = 1;
										Camera_isRecording = false;
										isUpdateRecStatus = true;
										isUpdateRecTimer = false;
										nRecTimerCount = 0;
									} 
									else if (ret == -10) {
										handlerCamReq.sendEmptyMessage(MSG_SOCKET_DISCONNECT);
									}
								}
								if (map_obj.containsKey("9019")) {
									int ret = map_obj.get("9019").intValue();
									// Any value other than -1 counts as proof the camera is alive
									// and resets the watchdog; the icon is redrawn only when the
									// level changes.
									if (ret != -1) {
										nSocketConnect = 0;

										if (ret != nBatteryStatus) {
											isUpdateBatStatus = true;
											nBatteryStatus = ret;
										}

									}
								}
								if (map_obj.containsKey("2020")) {
									int ret = map_obj.get("2020").intValue();
									// The count is later shown as mm:ss; receiving it also forces
									// video mode.
									if (ret != -1) {
										G_nDevMode = 1;
										isUpdateRecTimer = true;
										nRecTimerCountCur = ret;
									}
								}
								if (map_obj.containsKey("1013")) {
									int ret = map_obj.get("1013").intValue();
									// Photos remaining; receiving it also forces photo mode, which
									// ui_updatePhotoLeft requires.
									if (ret != -1) {
										G_nDevMode = 0;
										isUpdatePhotoLeft = true;
										nPhotoLeft = ret;
									}
								}
							}
						}
					} 
					catch (IOException e) {				
						e.printStackTrace();
						// The camera closed or broke the connection; a closing screen closed it itself.
						if (isAppAlive) {
							handlerCamReq.sendEmptyMessage(MSG_SOCKET_DISCONNECT);
						}
						break;
					}
				}
			}
		}).start();
	}

	private void system_initTimer() {

		pSystemTimerTask = new TimerTask() {			
			public void run() {
				// Update Record Status / Timer
				if (isUpdateRecStatus) {
					isUpdateRecStatus = false;

					pSystemTimerHandler.sendEmptyMessage(MSG_REC_STATUS_CHANGE);
				}
				// Only a new value from the camera updates the display, so the dot blinks once per
				// change rather than once per tick.
				if (isUpdateRecTimer && (nRecTimerCountCur != nRecTimerCount)) {				
					nRecTimerCount = nRecTimerCountCur;
					pSystemTimerHandler.sendEmptyMessage(MSG_REC_TIMER_CHANGE);
				}

				// Update Battery Status
				if (isUpdateBatStatus) {
					// Names without "675" poll the battery every 11 ticks and keep the flag set;
					// for "675" names the flag is a one-shot request to redraw the icon.
					if(!G_strMcuName.contains("675")) {
						nUpdateBatteryCount++;
						if(nUpdateBatteryCount > 10) {
							nUpdateBatteryCount = 0;
							cameraRequest.getCameraBattery();
						}
					}
					else {
						isUpdateBatStatus = false;					
						pSystemTimerHandler.sendEmptyMessage(MSG_BAT_STATUS_CHANGE);
					}
				}

				// Update WiFi Speed every 3 ticks, as ui_updateWiFiSpeed divides by 3
				if (isUpdateWiFiSpeed) {
					nWiFiSpeedCount++;
					if (nWiFiSpeedCount >= 3) {
						nWiFiSpeedCount = 0;
						pSystemTimerHandler.sendEmptyMessage(MSG_WIFI_SPEED_CHANGE);
					}
				}

				// Update Photo Left					
				if (isUpdatePhotoLeft) {
					isUpdatePhotoLeft = false;
					pSystemTimerHandler.sendEmptyMessage(MSG_PIC_LEFT_CHANGE);
				}

				// check socket is disconnected
				if (isSocketConnect) {
					nSocketConnect++;
					if (nSocketConnect > 30) {
						nSocketConnect = 0;
						handlerCamReq.sendEmptyMessage(MSG_SOCKET_DISCONNECT);
					}
				}

				// check camera alive
				if (isKeepCamAlive && !Camera_isRecording) {
					nKeepCamAliveCount++;
					if (nKeepCamAliveCount > 20) {
						nKeepCamAliveCount = 0;
						pSystemTimerHandler.sendEmptyMessage(MSG_KEEP_CAM_ALIVE);
					}
				}
			}
		};

		// Created on the main thread by onCreate, so it runs on the main looper even though the
		// timer task posts from the timer thread.
		pSystemTimerHandler = new Handler() {
			public void handleMessage(Message msg) {

				if (msg.what == MSG_REC_STATUS_CHANGE) {
					// Same restart as camDidSetModeSucc(1): play RTSP, then show the surface after
					// 1000 ms.
					vlcSetMedia("rtsp://" + CameraRequest.getCameraAddress() + "/xxx.mov");
					vlcPlayMedia();
					ui_updatePreviewView();

					pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_OPEN_STREAM, 1000);
				} else if (msg.what == MSG_REC_TIMER_CHANGE) {
					ui_updateRecordTimer(true);
				} else if (msg.what == MSG_BAT_STATUS_CHANGE) {
					ui_updateBattery();
				} else if (msg.what == MSG_PIC_LEFT_CHANGE) {
					ui_updatePhotoLeft();
				} else if (msg.what == MSG_WIFI_SPEED_CHANGE) {
					ui_updateWiFiSpeed();
				} else if (msg.what == MSG_DELAY_OPEN_STREAM) {
					// Hides the loading dialog and reveals the surface after the delay set when
					// the stream started.
					ui_updateLoading(false);
					viewSurface.setVisibility(View.VISIBLE);
				} else if (msg.what == MSG_DELAY_CHECK_MODE) {
					// Nothing
				} else if (msg.what == MSG_KEEP_CAM_ALIVE) {					
					cameraRequest.getModelID();
				}
				else if (msg.what == MSG_DELAY_DONEXTACTION) {
					isDoNextAction = true;
				}
			}
		};
		pSystemTimer = new Timer();
		// First run after one second, then every second; the tick counts above are in these
		// seconds.
		pSystemTimer.schedule(pSystemTimerTask, 1000, 1000);
	}

	private void ui_updatePreviewView() {
		// Both mode icons are reset to unselected first; modes other than 0 and 1 leave them that
		// way and the start button unchanged.
		btnVideoModeP.setImageResource(R.drawable.video00);
		btnVideoModeL.setImageResource(R.drawable.video00);
		btnPhotoModeP.setImageResource(R.drawable.photo00);
		btnPhotoModeL.setImageResource(R.drawable.photo00);		
		infoVideoTimeP.setText("");
		infoVideoTimeL.setText("");

		switch (G_nDevMode) {
		case 1:
		{
			btnVideoModeP.setImageResource(R.drawable.video01);
			btnVideoModeL.setImageResource(R.drawable.video01);

			if (Camera_isRecording == false) {
				btnStartP.setImageResource(R.drawable.video_start);
				btnStartL.setImageResource(R.drawable.video_start_h);
			} 
			else {
				infoVideoTimeP.setText("");
				infoVideoTimeL.setText("");

				btnStartP.setImageResource(R.drawable.video_start_pressed);
				btnStartL.setImageResource(R.drawable.video_start_pressed_h);
			}
		}
		break;
		case 0:
		{
			btnPhotoModeP.setImageResource(R.drawable.photo01);
			btnPhotoModeL.setImageResource(R.drawable.photo01);
			btnStartP.setImageResource(R.drawable.photo_start);
			btnStartL.setImageResource(R.drawable.photo_start_h);
		}
		break;
		}
	}

	private void ui_updateRecordTimer(boolean flash) {
		String time;		
		if (flash) {
			// Flips on each call, so successive updates alternate. For example, 125 shows as "●
			// 02:05" and then "02:05".
			isRecDotShown = !isRecDotShown;
			if (isRecDotShown) {
				time = String.format("● %02d:%02d", nRecTimerCount / 60, nRecTimerCount % 60);
			}
			else {
				time = String.format("%02d:%02d", nRecTimerCount / 60, nRecTimerCount % 60);
			}
			infoVideoTimeP.setTextColor(Color.RED);
			infoVideoTimeL.setTextColor(Color.RED);
			infoVideoTimeP.setText(time);
			infoVideoTimeL.setText(time);
		} 
		else {
			infoVideoTimeP.setText("");
			infoVideoTimeL.setText("");
		}

		// Set on every call, as the timer only shows while recording.
		btnStartP.setImageResource(R.drawable.video_start_pressed);
		btnStartL.setImageResource(R.drawable.video_start_pressed_h);
	}

	private void ui_updateBattery() {

		if (nBatteryStatus == 0) {					// High Battery
			imgBatteryP.setImageResource(R.drawable.battery04);
			imgBatteryL.setImageResource(R.drawable.battery04);
		} else if (nBatteryStatus == 1) {			// Middle Battery
			imgBatteryP.setImageResource(R.drawable.battery03);
			imgBatteryL.setImageResource(R.drawable.battery03);
		} else if (nBatteryStatus == 2) {			// Low Battery
			imgBatteryP.setImageResource(R.drawable.battery02);
			imgBatteryL.setImageResource(R.drawable.battery02);
		} else if (nBatteryStatus == 3) {			// V low Battery
			imgBatteryP.setImageResource(R.drawable.battery01);
			imgBatteryL.setImageResource(R.drawable.battery01);
		} else if (nBatteryStatus == 4) {			// NO Battery
			imgBatteryP.setImageResource(R.drawable.battery00);
			imgBatteryL.setImageResource(R.drawable.battery00);
		} else {
			// Covers the initial -1 and any unknown value.
			imgBatteryP.setImageResource(R.drawable.battery05);
			imgBatteryL.setImageResource(R.drawable.battery05);
		}
	}

	private void ui_updateLoading(boolean isShow) {
		if (isShow) {			
			// Created once and reused; dismiss keeps the instance for the next show.
			if (dlgLoading == null) {
				dlgLoading = MyLoadingDialog.createDialog(this);
			}
			dlgLoading.show();
		}
		else {
			if (dlgLoading != null) {
				dlgLoading.dismiss();
			}
		}
	}

	private void ui_updateWiFiSpeed() {

		try {
			// Total bytes received by the whole device, in KB.
			int dataSize = (int) (TrafficStats.getTotalRxBytes() / 1024);
			// Called every third tick, so the difference divided by 3 gives KB per second. For
			// example, 30000 then 30600 gives 200.
			lastDataSizeLog = (dataSize - lastDataSizeLog) / 3;

			// Negative or very large values are replaced by 200.
			if((lastDataSizeLog < 0) || (lastDataSizeLog > 2500)) {
				lastDataSizeLog = 200;
			}

			String speed = String.format("%dKb/s", lastDataSizeLog);
			infoWiFiSpeedP.setText(speed);
			infoWiFiSpeedL.setText(speed);

			// The field holds a speed only briefly and goes back to the absolute total here, for
			// the next call.
			lastDataSizeLog = dataSize;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void ui_updateCameraDPI() {

		if (G_nDevMode == 1) {

			String[] item;
			// The label list depends on the MCU name; an index outside it shows "error". For
			// example, video_dpi 5 with "658", which has 5 entries, gives "error".
			if (G_strMcuName.equalsIgnoreCase("658")) {
				item = new String[] {
						getString(R.string.L_setting_2002_2),
						getString(R.string.L_setting_2002_3),
						getString(R.string.L_setting_2002_4),
						getString(R.string.L_setting_2002_5),
						getString(R.string.L_setting_2002_6) };
			}
			else if (G_strMcuName.equalsIgnoreCase("660")) {
				item = new String[] {
						getString(R.string.L_setting_2002_7),
						getString(R.string.L_setting_2002_8),
						getString(R.string.L_setting_2002_9),
						getString(R.string.L_setting_2002_3),
						getString(R.string.L_setting_2002_4),
						getString(R.string.L_setting_2002_1)};
			}
			else {
				item = new String[] {
						getString(R.string.L_setting_2002_1),
						getString(R.string.L_setting_2002_7),
						getString(R.string.L_setting_2002_8),
						getString(R.string.L_setting_2002_9),	
						getString(R.string.L_setting_2002_3),
						getString(R.string.L_setting_2002_4),
						getString(R.string.L_setting_2002_a)};
			}

			if(video_dpi < 0 || video_dpi >= item.length) {
				infoCamP.setText("error");
				infoCamL.setText("error");
			}
			else {
				infoCamP.setText(item[video_dpi]);
				infoCamL.setText(item[video_dpi]);
			}
		}
		else if (G_nDevMode == 0) {
			String[] item;
			if (G_strMcuName.equalsIgnoreCase("675")) {
				item = new String[] {
						getString(R.string.L_setting_1002_2),
						getString(R.string.L_setting_1002_3),
						getString(R.string.L_setting_1002_4),
						getString(R.string.L_setting_1002_5),
						getString(R.string.L_setting_1002_6),
						getString(R.string.L_setting_1002_7),
						getString(R.string.L_setting_1002_8),
						getString(R.string.L_setting_1002_b)};
			} 
			else {
				item = new String[] { 
						getString(R.string.L_setting_1002_4),
						getString(R.string.L_setting_1002_5),
						getString(R.string.L_setting_1002_6),
						getString(R.string.L_setting_1002_7),
						getString(R.string.L_setting_1002_8),
						getString(R.string.L_setting_1002_9)};
			}

			if(pic_dpi < 0 || pic_dpi >= item.length) {
				infoCamP.setText("error");
				infoCamL.setText("error");
			}
			else {
				infoCamP.setText(item[pic_dpi]);
				infoCamL.setText(item[pic_dpi]);
			}			
		}
	}

	private void ui_updatePhotoLeft() {
		// Photo counts are shown only in photo mode, in white, reusing the time field.
		if (G_nDevMode == 0) {
			String s_left = String.valueOf(nPhotoLeft);
			infoVideoTimeP.setTextColor(Color.WHITE);
			infoVideoTimeL.setTextColor(Color.WHITE);
			infoVideoTimeP.setText(s_left);
			infoVideoTimeL.setText(s_left);
		}
	}

	@Override
	public void camDidSetModeSucc(int mode) {

		// Mode 1 waits 1000 ms before showing the surface, while mode 0 shows it at once; both
		// then fetch settings so the resolution label refreshes.
		if (mode == 1) {
			G_nDevMode = 1;

			vlcSetMedia("rtsp://" + CameraRequest.getCameraAddress() + "/xxx.mov");
			vlcPlayMedia();
			ui_updatePreviewView();

			pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_OPEN_STREAM, 1000);

			nKeepCamAliveCount = 0;
			cameraRequest.getCameraSettings();
		} 
		else if (mode == 0) {
			G_nDevMode = 0;

			vlcSetMedia("http://" + CameraRequest.getCameraAddress() + ":8192");
			vlcPlayMedia();
			ui_updatePreviewView();
			ui_updateLoading(false);
			viewSurface.setVisibility(View.VISIBLE);

			nKeepCamAliveCount = 0;
			cameraRequest.getCameraSettings();
		} 
		else if (mode == 2) {
			ui_updateLoading(false);
			SharedPreferences sp = getSharedPreferences("Share Data", MODE_PRIVATE);
			sp.edit().putInt("Camera Mode", G_nDevMode).commit();
			sp.edit().putFloat("SD Free Space", G_fSDFreeSpace).commit();

			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);					
			finish();
		}
		else {
			ui_updateLoading(false);
		}
	}

	@Override
	public void camDidSetModeFail(int ret) {
		ui_updateLoading(false);
		// -23 and -24 get their own messages and then open the settings screen; any other code
		// only shows the generic failure.
		if(ret == -23) {
			camRequestError(getString(R.string.nosd));
		}
		else if(ret == -24) {
			camRequestError(getString(R.string.L_CARD_ERROR));
		}
		else {
			camRequestError(getString(R.string.L_SET_MODE_FAIL));
		}
		if(ret == -23 || ret == -24) {			
			SharedPreferences sp = getSharedPreferences("Share Data", MODE_PRIVATE);
			sp.edit().putInt("Camera Mode", G_nDevMode).commit();
			sp.edit().putFloat("SD Free Space", G_fSDFreeSpace).commit();

			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);					
			finish();
		}
	}

	@Override
	public void camDidGetIDSucc(String id) {
	}

	@Override
	public void camDidGetIDFail() {
		camRequestError(getString(R.string.L_GET_ID_FAIL));
	}

	@Override
	public void camDidGetModelIDSucc(HashMap<String, String> subItems) {
	}

	@Override
	public void camDidGetModelIDFail() {
	}

	@Override
	public void camDidGetModeSucc(int mode) {
	}

	@Override
	public void camDidGetModeFail() {
		camRequestError("camDidGetModeFail");
	}

	@Override
	public void camDidSetDateSucc() {
	}

	@Override
	public void camDidSetDateFail() {
		camRequestError("camDidSetDateFail");
	}

	@Override
	public void camDidSetTimeSucc() {
	}

	@Override
	public void camDidSetTimeFail() {
		camRequestError("camDidSetTimeFail");
	}

	@Override
	public void camDidSendCmdSucc(int requestCode, int cmdID) {
		// Request code -1 and command 3007 match only the power button's request.
		if(requestCode == -1) {
			// Matches the power button, which sends "3007" with request code -1.
			if(cmdID == 3007) { // shutdown
				MyApplication._instance.isPreviewExit = true;
				finish();
			}
		}
	}

	@Override
	public void camDidSendCmdFail(int requestCode, int cmdID) {
	}

	@Override
	public void camDidSnapshotSucc(int status) {
		Toast.makeText(this, getString(R.string.take_pic_succ), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void camDidSnapshotFail(int ret) {

		// -23, -24 and -11 each have their own message; any other code gets the generic one.
		if(ret == -23) {
			camRequestError(getString(R.string.nosd));
		}
		else if(ret == -24) {
			camRequestError(getString(R.string.L_CARD_ERROR));
		}
		else if(ret == -11) {
			camRequestError(getString(R.string.SDfull));
		}
		else {
			camRequestError(getString(R.string.take_pic_fail));
		}
	}

	@Override
	public void camDidRecordSucc(int on, int cmdID) {

		// Both counters are reset so the timer shows nothing until "2020" delivers a new value.
		nRecTimerCount = 0;
		nRecTimerCountCur = 0;

		ui_updateLoading(false);

		// Applies the same state change as "3020" in the reader thread; whichever arrives second
		// is skipped by the Camera_isRecording checks.
		if(on == 1) {
			if(Camera_isRecording == false) {
				G_nDevMode = 1;
				Camera_isRecording = true;
				isUpdateRecStatus = true;
				isUpdateRecTimer = true;
				nRecTimerCount = 0;
			}
		}
		else if(on == 0) {
			if (Camera_isRecording == true) {
				G_nDevMode = 1;
				Camera_isRecording = false;
				isUpdateRecStatus = true;
				isUpdateRecTimer = false;
				nRecTimerCount = 0;
			}
		}
	}

	@Override
	public void camDidRecordFail(int on, int ret) {
		ui_updateLoading(false);

		if(ret == -23) {
			camRequestError(getString(R.string.nosd));
		}
		else if(ret == -24) {
			camRequestError(getString(R.string.L_CARD_ERROR));
		}
		else if(ret == -11) {
			camRequestError(getString(R.string.SDfull));
		}
		else {
			camRequestError(getString(R.string.record_fail));
		}

		// The start button stopped the preview, so it is reopened even on failure and shown after
		// 1000 ms.
		vlcSetMedia("rtsp://" + CameraRequest.getCameraAddress() + "/xxx.mov");
		vlcPlayMedia();
		pSystemTimerHandler.sendEmptyMessageDelayed(MSG_DELAY_OPEN_STREAM, 1000);
	}

	@Override
	public void camDidGetSettingsSucc(final HashMap<String, Integer> subItems) {
		// Keys missing from the reply keep their previous index.
		if(subItems.containsKey("2002")) {
			video_dpi = subItems.get("2002").intValue();					
		}
		if(subItems.containsKey("1002")) {
			pic_dpi = subItems.get("1002").intValue();						
		}
		ui_updateCameraDPI();			
	}

	@Override
	public void camDidGetSettingsFail(HashMap<String, Integer> subItems) {
		ui_updateLoading(false);
		camRequestError("camDidGetSettingsFail");
	}

	@Override
	public void camDidGetSDFreeSpaceSucc(int size) {
		// Divided by 1024 twice, so 2097152 becomes 2.0.
		G_fSDFreeSpace = ((float)size) / 1024;
		G_fSDFreeSpace = G_fSDFreeSpace / 1024;
	}

	@Override
	public void camDidGetSDFreeSpaceFail() {
	}

	@Override
	public void camDidGetFileListSucc(
			ArrayList<HashMap<String, String>> subItems) {
	}

	@Override
	public void camDidGetFileListFail() {
	}

	@Override
	public void camDidGetBatteryStatusSucc(int ret) {
		nBatteryStatus = ret;
		// A battery reply counts as proof the connection is alive, like a "9019" notification.
		nSocketConnect = 0;

		// Posts straight to the main handler, so the icon is redrawn whether or not the level
		// changed.
		pSystemTimerHandler.sendEmptyMessage(MSG_BAT_STATUS_CHANGE);
	}

	@Override
	public void camDidGetBatteryStatusFail() {
	}

	private void camRequestError(String msg) {
		// Every failure callback reports through this short toast.
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
}
