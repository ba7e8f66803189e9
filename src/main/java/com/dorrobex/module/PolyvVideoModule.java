/*
 * Embeds a Polyv/ijk video player in the current web page and drives it from script calls.
 * jsmethod_open must run first: it inflates the player layout once, wires the player listeners and
 * loads a vid or a path. Every later player call returns quietly while the view is null, and close
 * and onClean set it back to null. Player events such as start, pause, complete, stop, resetPath
 * and errors all go back through the context saved by open. The full-screen switches remove the
 * view, reinsert it at a new size and restore the position saved in stopPosition. Brightness and
 * volume calls act on system settings and work without an open player.
 */
package com.dorrobex.module;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorrobex.polyv.PolyvVideoViewLayout;
import com.easefun.polyvsdk.SDKUtil;
import com.easefun.polyvsdk.ijk.IjkVideoView;
import com.easefun.polyvsdk.ijk.OnPreparedListener;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class PolyvVideoModule extends UZModule {
	private static final String TAG = PolyvVideoModule.class.getSimpleName();
	
	/**
	 * Both stay null until the first open inflates the layout, and close and onClean null them
	 * again. The null checks at the top of the player methods depend on this, and the next open
	 * then builds a fresh view.
	 */
	private PolyvVideoViewLayout videoSmall = null;
	private IjkVideoView videoview = null;
	/**
	 * Saved by open so that listener callbacks and calls such as setVid, setPath and stop can
	 * report events to the caller of open rather than to their own context.
	 */
	private UZModuleContext openModuleContext = null;
	
	private int marginX = 0;		// 视频位置，相对于父页面左上角的x坐标
	private int marginY = 0;			// 视频位置，相对于父页面左上角的y坐标
	private int smallWidth = 0;		// 非全屏状态下的播放窗口宽度，单位为dip
	private int smallHeight = 0;		// 非全屏状态下的播放窗口高度，单位为dip
	private boolean autoPlay = false;		// 是否自动播放
	private String fixedOn = "";		// 以哪个frame的位置为位移原点
	private boolean fixed = false;	// 是否随父页面滚动
	
	private boolean fullScreen = false;		// 是否是全屏状态
	private boolean pauseIsFromStop = false; // 调用 pause 是否是由 stop 调用产生的
	private int bigWidth = 0;	// 全屏下的宽度，单位为dip
	private int bigHeight = 0;	// 全屏下的高度，单位为dip
	
	/**
	 * Set from the player by fullScreen and cancelFullScreen, and read by onPrepared after the
	 * view is reinserted. Every new source sets it back to 0.
	 */
	private int stopPosition = 0;	// 播放停止的位置，单位为ms
	
	public PolyvVideoModule(UZWebView webView) {
		super(webView);
	}
	
	/**
	 * Stores the rect, autoPlay and fixed options in fields, works out default and full-screen
	 * sizes, builds the player on first use, then loads vid or path and reports a show event.
	 * Failed path checks report an error and return before that show event.
	 */
	public void jsmethod_open(final UZModuleContext moduleContext) {
		openModuleContext = moduleContext;
		stopPosition = 0;
		
		// A missing rect, or any missing key in it, gives 0. A zero width or height is replaced by
		// the defaults worked out below.
		JSONObject rect = moduleContext.optJSONObject("rect");
		if (rect == null) {
			marginX = 0;
			marginY = 0;
			smallWidth = 0;
			smallHeight = 0;
		} else {
			marginX = rect.optInt("x", 0);
			marginY = rect.optInt("y", 0);
			smallWidth = rect.optInt("w", 0);
			smallHeight = rect.optInt("h", 0);
		}
		
		final String vid = moduleContext.optString("vid", "");
		String path = moduleContext.optString("path", "");
		autoPlay = moduleContext.optBoolean("autoPlay", false);
		
		fixedOn = moduleContext.optString("fixedOn", "");
		fixed = moduleContext.optBoolean("fixed", false);
		
		// 获取屏幕的象素值
		Point point = new Point();
		// The screen size is read in pixels. The full-screen width comes from the screen height
		// and the full-screen height from the screen width, both in dip.
		WindowManager wm = mContext.getWindowManager();
		wm.getDefaultDisplay().getSize(point);
		
		// 获得全屏下，播放器的尺寸
		bigWidth = UZCoreUtil.pixToDip(point.y);
		bigHeight = UZCoreUtil.pixToDip(point.x);
		
		// 如果没有传尺寸的话，宽度按照屏幕的宽度，高度按照标准的4:3
		int w = UZCoreUtil.dipToPix(smallWidth);
		int h = 0;
		// Example with a 1080 px wide screen and no size given: w becomes 1080, and h becomes
		// ceil(1080 / 1.333) = 810. smallWidth and smallHeight then hold the dip forms of these.
		// If smallHeight was given, h stays 0 and is not used.
		if (smallWidth == 0) {
			w = point.x;
			smallWidth = UZCoreUtil.pixToDip(w);
		}
		if (smallHeight == 0) {
			float rate = 4f/3f;
			h = (int)Math.ceil(w/rate);
			smallHeight = UZCoreUtil.pixToDip(h);
		}

		// Only the first open, or the first after close, inflates, wires and inserts the view. A
		// later open reuses the existing view at its old place, although the new rect values are
		// still kept for cancelFullScreen.
		if (videoSmall == null) {
			videoSmall = (PolyvVideoViewLayout)View.inflate(mContext, UZResourcesIDFinder.getResLayoutID("mo_polyv_video_small"), null);
			videoview = (IjkVideoView) videoSmall.findViewById(UZResourcesIDFinder.getResIdID("videoview"));
			ProgressBar loadingprogress = (ProgressBar) videoSmall.findViewById(UZResourcesIDFinder.getResIdID("loadingprogress"));
			videoview.setMediaBufferingIndicator(loadingprogress);
			videoview.setVideoLayout(1);
			videoview.setOpenAd(false);

			// 对videoview进行监听
			videoview.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(IMediaPlayer mediaPlayer) {
					videoview.setVideoLayout(1);
					// This restores the position saved by fullScreen or cancelFullScreen, since
					// reinserting the view prepares the player again. open, setVid and setPath
					// reset it to 0, so a new video starts from the beginning without a seek.
					if (stopPosition > 0) {
						Log.d(TAG, "seek to stopPosition:" + stopPosition);
						videoview.seekTo(stopPosition);
					}

					// Without autoPlay the prepared video is held paused. With it, a start event
					// goes to the open caller straight away.
					if (!autoPlay) {
						videoview.pause(true);
					} else {
						// 返回start事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("eventType", "start");
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						openModuleContext.success(ret, false);
					}
				}
			});
			// Reports a fixed message to the open caller's error callback and logs both error
			// codes.
			videoview.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
				@Override
				public boolean onError(IMediaPlayer mediaPlayer, int framework_err, int impl_err) {
					Log.e(TAG, String.format("%d : %d", framework_err, impl_err));
					
					// 返回error
					JSONObject err = new JSONObject();
					try {
						err.put("msg", "播放错误，请截图联系客服");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					openModuleContext.error(null, err, false);
					return true;
				}
			});
			videoview.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(IMediaPlayer mediaPlayer, int bufferingProgress) {
				}
			});
			videoview.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
				@Override
				public void onSeekComplete(IMediaPlayer mediaPlayer) {
				}
			});
			videoview.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
				@Override
				public boolean onInfo(IMediaPlayer mediaPlayer, int what, int extra) {
					return false;
				}
			});
			videoview.setOnVideoStatusListener(new IjkVideoView.OnVideoStatusListener() {
				@Override
				public void onStatus(int status) {
				}
			});
			// Unlike onError, this forwards the cause's own message to the caller.
			videoview.setOnVideoPlayErrorLisener(new IjkVideoView.OnVideoPlayErrorLisener() {
				@Override
				public boolean onVideoPlayError(IjkVideoView.ErrorReason errorReason) {
					Log.e(TAG, String.format("%s : %s", errorReason.getType().toString(), errorReason.getCause().getMessage()));
					
					// 返回error
					JSONObject err = new JSONObject();
					try {
						err.put("msg", errorReason.getCause().getMessage());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					openModuleContext.error(null, err, false);
					return true;
				}
			});
			// onPlay clears pauseIsFromStop, so a pause after a restart is reported again.
			videoview.setOnPlayPauseListener(new IjkVideoView.OnPlayPauseListener() {
				public void onPlay() {
					pauseIsFromStop = false;
					// 返回start事件
					JSONObject ret = new JSONObject();
					try {
						ret.put("eventType", "start");
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
					openModuleContext.success(ret, false);
				}
				
				public void onPause() {
					// stop sets this flag before it calls pause, so the pause it causes is not
					// reported here. stop sends its own stop event instead. The flag stays true
					// until playback starts again or jsmethod_pause clears it.
					if (!pauseIsFromStop) {
						// 返回pause事件，当不由stop事件产生时才返回pause事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("eventType", "pause");
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						openModuleContext.success(ret, false);
					}
				}
				
				public void onCompletion() {
					// 返回complete事件
					JSONObject ret = new JSONObject();
					try {
						ret.put("eventType", "complete");
					}
					catch(JSONException e) {
						e.printStackTrace();
					}
					openModuleContext.success(ret, false);
				}
			});

			
			// The margins are offsets from the top-left of the frame named by fixedOn. The fixed
			// option is passed through to insertViewToCurWindow.
			RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(smallWidth, smallHeight);
			rlp.leftMargin = marginX;
			rlp.topMargin = marginY;
			insertViewToCurWindow(videoSmall, rlp, fixedOn, fixed, false);
		}
		
		// A non-empty vid wins, and path is then ignored. With neither given, nothing is loaded
		// but show is still sent. The extension test is case-exact, so "a.mp4" and "a.MP4" pass
		// but "a.Mp4" is rejected with an error.
		if (!TextUtils.isEmpty(vid)) {	// vid 的优先级要高于 path
			videoview.setVid(vid);
		}
		else if (!TextUtils.isEmpty(path)) {
			// mp4和flv的检查
			if (!(path.endsWith(".mp4") || path.endsWith(".MP4") || path.endsWith(".flv") || path.endsWith(".FLV"))) {
				// 返回error
				JSONObject err = new JSONObject();
				try {
					err.put("msg", "只能播放mp4或者flv的视频");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				moduleContext.error(null, err, false);
				return;
			}
			
			
			// 转换成绝对路径
			String realpath = makeRealPath(path);
			Log.d(TAG, realpath);
			
	        Pattern isNetPattern = Pattern.compile("^https?://");
	        Matcher isNetUrl = isNetPattern.matcher(realpath);
	        
	        // 判断是否是网络路径
	        if (isNetUrl.find()) {
	        	videoview.setVideoPath(realpath);
			}
	        else {
				// 判断是否是文件夹路径，暂时不支持
		        Pattern isFilePattern = Pattern.compile("^file://");
		        Matcher isFileUrl = isFilePattern.matcher(realpath);
				if (isFileUrl.find()) {
					// 返回error
					JSONObject err = new JSONObject();
					try {
						err.put("msg", "暂不支持widget");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.error(null, err, false);
		        	return;
				}

		        // 判断文件是否存在
		        File fs = new File(realpath);
		        if (!fs.exists()) {
					// 返回error
					JSONObject err = new JSONObject();
					try {
						err.put("msg", "视频不存在");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					moduleContext.error(null, err, false);
		        	return;
		        }
		        
				// The path passed the existence check above before it is handed to the player as a
				// Uri.
				videoview.setVideoURI(Uri.parse(realpath));
			}
		}

		// 返回show事件
		JSONObject ret = new JSONObject();
		try {
			ret.put("eventType", "show");
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		// Sent through this call's own context, not openModuleContext, even when neither vid nor
		// path was given.
		moduleContext.success(ret, false);
	}
	
	// 重新设置vid
	public void jsmethod_setVid(UZModuleContext moduleContext) {
		// An empty vid does nothing and sends nothing. Otherwise the saved position is cleared so
		// the new video starts at 0, and resetPath goes to the open caller.
		if (null == videoview) {return;}
		
		String vid = moduleContext.optString("vid", "");
		if (!TextUtils.isEmpty(vid)) {
			stopPosition = 0;
			videoview.setVid(vid);
			
			// 返回resetPath事件
			if (openModuleContext != null) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("eventType", "resetPath");
				}
				catch(JSONException e) {
					e.printStackTrace();
				}
				openModuleContext.success(ret, false);
			}
		}
	}
	
	// 重新设置播放路径
	public void jsmethod_setPath(UZModuleContext moduleContext) {
		if (null == videoview) {return;}
		
		String path = moduleContext.optString("path", "");
		if (!TextUtils.isEmpty(path)) {
			stopPosition = 0;
			// Unlike open, this passes the path straight to the player with no extension, scheme
			// or file existence checks.
			videoview.setVideoPath(makeRealPath(path));
			
			// 返回resetPath事件
			if (openModuleContext != null) {
				JSONObject ret = new JSONObject();
				try {
					ret.put("eventType", "resetPath");
				}
				catch(JSONException e) {
					e.printStackTrace();
				}
				openModuleContext.success(ret, false);
			}
		}
	}
	
	// 关闭播放
	public void jsmethod_close(UZModuleContext moduleContext) {
		if (null == videoview) {return;}
		
		// The view is taken off the page before playback is stopped and released. Both references
		// are then nulled so every other method turns into a no-op until open runs again.
		removeViewFromCurWindow(videoSmall);
		videoview.stopPlayback();
		videoview.release(true);

		videoview = null;
		videoSmall = null;
	}

	// 显示
	public void jsmethod_show(UZModuleContext moduleContext) {
		if (null == videoSmall) {return;}
		
		// INVISIBLE hides the player but keeps its place in the layout, and playback state is left
		// alone.
		videoSmall.setVisibility(View.VISIBLE);
	}
	
	// 隐藏
	public void jsmethod_hide(UZModuleContext moduleContext) {
		if (null == videoSmall) {return;}
		
		videoSmall.setVisibility(View.INVISIBLE);
	}
	
	// 设置全屏
	public void jsmethod_fullScreen(UZModuleContext moduleContext) {
		if (null == videoview) {return;}
		
		// The position is saved before removal because reinsertion prepares the player again. The
		// new params carry no margins, so the full-screen view sits at the origin of the fixedOn
		// frame. The fullScreen flag also lets gesture callbacks report.
		stopPosition = videoview.getCurrentPosition();
		removeViewFromCurWindow(videoSmall);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(bigWidth, bigHeight);
		insertViewToCurWindow(videoSmall, rlp, fixedOn, fixed, false);
		fullScreen = true;
		
		// 实现交互同步
		moduleContext.interrupt();
	}
	
	// 取消全屏
	public void jsmethod_cancelFullScreen(UZModuleContext moduleContext) {
		if (null == videoview) {return;}
		
		// Mirrors fullScreen: the position is saved, and the view is reinserted at the small size
		// and rect margins kept by the last open.
		stopPosition = videoview.getCurrentPosition();
		removeViewFromCurWindow(videoSmall);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(smallWidth, smallHeight);
		rlp.leftMargin = marginX;
		rlp.topMargin = marginY;
		insertViewToCurWindow(videoSmall, rlp, fixedOn, fixed, false);
		fullScreen = false;

		// 实现交互同步
		moduleContext.interrupt();
	}

	// 开始
	public void jsmethod_start(UZModuleContext moduleContext) {
		if (null == videoview) {return;}
	
		// Any start event reaches the caller only through the player listeners, not from here.
		videoview.start();
		
		// 实现交互同步
		moduleContext.interrupt();
	}
	
	// 暂停
	public void jsmethod_pause(UZModuleContext moduleContext) {
		if (null == videoview) {return;}

		// Cleared first so the onPause listener reports this pause even if an earlier stop left
		// the flag set.
		pauseIsFromStop = false;
		videoview.pause();
		
		// 实现交互同步
		moduleContext.interrupt();
	}
	
	// 停止
	public void jsmethod_stop(UZModuleContext moduleContext) {
		if (null == videoview) {return;}

		// The flag must be set before pause so the listener stays silent. The seek to 0 comes
		// first, so the next start plays from the beginning.
		pauseIsFromStop = true;
		videoview.seekTo(0L);
		videoview.pause();
		
		// 返回stop事件
		if (openModuleContext != null) {
			JSONObject ret = new JSONObject();
			try {
				ret.put("eventType", "stop");
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
			openModuleContext.success(ret, false);
		}
	}
	
	// 快进
	public void jsmethod_forward(UZModuleContext moduleContext) {
		if (null == videoview) {return;}
		
		int seconds = moduleContext.optInt("seconds", 0);
		
		// 每次快进比当前位置快进seconds秒
		int positions = videoview.getCurrentPosition();
		
		// Example: at 10000 ms with seconds = 5 this gives 15000 ms, capped at the duration. A
		// negative seconds value moves backwards with no lower bound here.
		positions += seconds * 1000;
		if (positions > videoview.getDuration()) {
			positions = videoview.getDuration();
		}
		videoview.seekTo(positions);
	}
	
	// 快退
	public void jsmethod_rewind(UZModuleContext moduleContext) {
		if (null == videoview) {return;}
		
		int seconds = moduleContext.optInt("seconds", 0);
		
		// 每次快退比当前位置快退seconds秒
		int positions = videoview.getCurrentPosition();
		
		// Example: at 3000 ms with seconds = 5 this gives -2000, raised to 0.
		positions -= seconds * 1000;
		if (positions < 0) {
			positions = 0;
		}
		videoview.seekTo(positions);		
	}
	
	// 获取视频总时长
	public void jsmethod_getDuration(UZModuleContext moduleContext) {
		if (null == videoview) {return;}

		JSONObject ret = new JSONObject();
		try {
			ret.put("duration", videoview.getDuration());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, false);
	}

	// 获取当前播放位置
	public void jsmethod_getCurrentPosition(UZModuleContext moduleContext) {
		if (null == videoview) {return;}

		JSONObject ret = new JSONObject();
		try {
			ret.put("currentPosition", videoview.getCurrentPosition());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		
		moduleContext.success(ret, false);
	}
	
	// 设置当前播放位置
	public void jsmethod_seekTo(UZModuleContext moduleContext) {
		if (null == videoview) {return;}
		
		// Read as a long so that seconds * 1000 is computed in long. For example, 30 seeks to
		// 30000 ms.
		long seconds = moduleContext.optLong("seconds", 0);
		// Negative values are raised to 0. The value is converted to milliseconds, as in forward
		// and rewind.
		if (seconds < 0) {
			seconds = 0;
		}
		videoview.seekTo(seconds * 1000);

		// 实现交互同步
		moduleContext.interrupt();
	}
	
	// 设置屏幕亮度
	public void jsmethod_setBrightness(UZModuleContext moduleContext) {
		// A missing value gives 80, and input is held to 0 to 100 before scaling.
		int brightness = moduleContext.optInt("brightness", 80);
		if (brightness < 0) {
			brightness = 0;
		}
		else if (brightness > 100) {
			brightness = 100;
		}
		
		// If the mode setting cannot be read, the default 1 equals
		// SCREEN_BRIGHTNESS_MODE_AUTOMATIC, so the mode is then switched to manual as well.
		int brightnessMode = 1;
		try {
			brightnessMode = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Settings.SettingNotFoundException e) {
			Log.e(TAG, SDKUtil.getExceptionFullMessage(e, -1));
		}
		//如果是自动亮度，先改成手动亮度
		if(brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC){
			Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		}
		// Maps 0 to 100 onto the system 0 to 255 range. For example, 80 gives (80 * 255) / 100 =
		// 204.
		brightness = (int) ((brightness * 255F) / 100F);
		//设置亮度
		try{
			Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
		} catch (Exception e) {
			Log.e(TAG, SDKUtil.getExceptionFullMessage(e, -1));
		}

		// 实现交互同步
		moduleContext.interrupt();
	}
	
	//获取屏幕亮度
	public void jsmethod_getBrightness(UZModuleContext moduleContext) {
		// The reverse of setBrightness: 204 gives (204 / 255) * 100 = 80. The -1 default for a
		// missing setting truncates to 0.
		int brightness = Settings.System.getInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
		brightness = (int) ((brightness / 255F) * 100F);
		JSONObject ret = new JSONObject();
		try {
			ret.put("brightness", brightness);
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, false);
	}
	
	// 设置音量
	public void jsmethod_setVolume(UZModuleContext moduleContext) {
		// A missing volume defaults to 0, which sets the music stream to silent. Input is held to
		// the 0 to 1 range.
		double volume = moduleContext.optDouble("volume", 0D);
		if (volume < 0) {
			volume = 0;
		}
		else if (volume > 1) {
			volume = 1;
		}
			
		AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: with a maximum of 15 and volume 0.5, 7.5 truncates to step 7.
		int setVolume = (int)(maxVolume * volume);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, setVolume, 0);
		
		// 实现交互同步
		moduleContext.interrupt();
	}
	
	// 获取音量
	public void jsmethod_getVolume(UZModuleContext moduleContext) {
		AudioManager audioManager = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
		int currVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Reported as a fraction of the maximum. For example, step 7 of 15 gives about 0.467.
		double volume = (double) currVolume / maxVolume;

		JSONObject ret = new JSONObject();
		try {
			ret.put("volume", volume);
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, false);
	}
	
	// 添加手势事件监听
	public void jsmethod_addEventListener(final UZModuleContext moduleContext) {
		// Unlike most calls, this ends the context with interrupt when there is no player or no
		// name. On success the context is kept, because each gesture reports to it repeatedly.
		if (null == videoview) {
			moduleContext.interrupt();
			return;
		}
		
		String name = moduleContext.optString("name", "");
		if (TextUtils.isEmpty(name)) {
			moduleContext.interrupt();
			return;
		}
		
		// Gesture detection is turned on before the name is matched, so an unknown name enables it
		// without setting any callback.
		videoview.setNeedGestureDetector(true);
		
		if ("leftUp".equals(name)) {
			videoview.setLeftUp(new IjkVideoView.LeftUp() {
				@Override
				public void callback(boolean start, boolean end) {
					// Gestures are passed on only in full-screen or fixed mode. Other gestures are
					// dropped, though the name stays registered.
					if (fullScreen || fixed) {
						Log.d(TAG, String.format("leftUp starrt:%b end:%b", start, end));
						
						// 返回leftUp事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("start", start);
							ret.put("end", end);
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						moduleContext.success(ret, false);
					}
				}
			});
		}
		else if ("leftDown".equals(name)) {
			videoview.setLeftDown(new IjkVideoView.LeftDown() {
				@Override
				public void callback(boolean start, boolean end) {
					if (fullScreen || fixed) {
						Log.d(TAG, String.format("leftDown starrt:%b end:%b", start, end));

						// 返回leftDown事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("start", start);
							ret.put("end", end);
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						moduleContext.success(ret, false);
					}
				}
			});
		}
		else if ("rightUp".equals(name)) {
			videoview.setRightUp(new IjkVideoView.RightUp() {
				@Override
				public void callback(boolean start, boolean end) {
					if (fullScreen || fixed) {
						Log.d(TAG, String.format("rightUp starrt:%b end:%b", start, end));

						// 返回rightUp事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("start", start);
							ret.put("end", end);
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						moduleContext.success(ret, false);
					}
				}
			});
		}
		else if ("rightDown".equals(name)) {
			videoview.setRightDown(new IjkVideoView.RightDown() {
				@Override
				public void callback(boolean start, boolean end) {
					if (fullScreen || fixed) {
						Log.d(TAG, String.format("rightDown starrt:%b end:%b", start, end));

						// 返回rightDown事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("start", start);
							ret.put("end", end);
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						moduleContext.success(ret, false);
					}
				}
			});
		}
		else if ("swipeLeft".equals(name)) {
			videoview.setSwipeLeft(new IjkVideoView.SwipeLeft() {
				@Override
				public void callback(boolean start, boolean end) {
					if (fullScreen || fixed) {
						Log.d(TAG, String.format("swipeLeft starrt:%b end:%b", start, end));

						// 返回swipeLeft事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("start", start);
							ret.put("end", end);
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						moduleContext.success(ret, false);
					}
				}
			});
		}
		else if ("swipeRight".equals(name)) {
			videoview.setSwipeRight(new IjkVideoView.SwipeRight() {
				@Override
				public void callback(boolean start, boolean end) {
					if (fullScreen || fixed) {
						Log.d(TAG, String.format("swipeRight starrt:%b end:%b", start, end));

						// 返回swipeRight事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("start", start);
							ret.put("end", end);
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						moduleContext.success(ret, false);
					}
				}
			});
		}
		else if ("click".equals(name)) {
			videoview.setClick(new IjkVideoView.Click() {
				@Override
				public void callback(boolean start, boolean end) {
					if (fullScreen || fixed) {
						Log.d(TAG, String.format("click starrt:%b end:%b", start, end));

						// 返回click事件
						JSONObject ret = new JSONObject();
						try {
							ret.put("start", start);
							ret.put("end", end);
						}
						catch(JSONException e) {
							e.printStackTrace();
						}
						moduleContext.success(ret, false);
					}
				}
			});
		}
	}
	
	// 移除监听
	public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
		if (null == videoview) {
			moduleContext.interrupt();
			return;
		}
		
		String name = moduleContext.optString("name", "");
		if (TextUtils.isEmpty(name)) {
			moduleContext.interrupt();
			return;
		}
		
		// Turns gesture detection off for the whole view whatever name is given, then clears only
		// the named callback.
		videoview.setNeedGestureDetector(false);
		
		if ("leftUp".equals(name)) {
			videoview.setLeftUp(null);
		}
		else if ("leftDown".equals(name)) {
			videoview.setLeftDown(null);
		}
		else if ("rightUp".equals(name)) {
			videoview.setRightUp(null);
		}
		else if ("rightDown".equals(name)) {
			videoview.setRightDown(null);
		}
		else if ("swipeLeft".equals(name)) {
			videoview.setSwipeLeft(null);
		}
		else if ("swipeRight".equals(name)) {
			videoview.setSwipeRight(null);
		}
		else if ("click".equals(name)) {
			videoview.setClick(null);
		}

		moduleContext.interrupt();
	}

	// 是否正在播放
	public void jsmethod_isPlaying(UZModuleContext moduleContext) {
		// Like the other getters, this answers nothing at all when no player is open.
		if (null == videoview) {return;}

		JSONObject ret = new JSONObject();
		try {
			ret.put("isPlaying", videoview.isPlaying());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, false);
	}
	
	// 获取缓冲百分比
	public void jsmethod_getBufferPercentage(UZModuleContext moduleContext) {
		if (null == videoview) {return;}

		JSONObject ret = new JSONObject();
		try {
			// Returned as the player reports it, with no scaling here.
			ret.put("bufferPercentage", videoview.getBufferPercentage());
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
		moduleContext.success(ret, false);
	}
	
	@Override
	protected void onClean() {
		// Releases the player and drops both references, so a later open builds a new view.
		if (videoview != null) {
			videoview.release(true);
			videoview = null;
			videoSmall = null;
		}
	}
	
	
}
