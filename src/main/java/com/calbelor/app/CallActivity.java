/*
 * Runs one voice or video call screen. It reads the call details from the launching intent and
 * builds its views in code. Once permissions are granted, it starts a foreground service, fetches
 * ICE servers, creates a WebRTC peer connection, and trades offers, answers and ICE candidates
 * through an HTTP signal mailbox polled every 700 ms. A 1-second status poll drives ringback, the
 * state text, the duration clock and the caller's first offer, and a 60-second heartbeat runs
 * beside it, all on one main-thread Handler that checks the shared finished flag. The speaker
 * choice lives in the "active_call" preferences and is resynced through a local broadcast.
 */
package com.calbelor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class CallActivity extends Activity {
  /**
   * WEB is the base for the signal mailbox requests; API adds the mobile prefix that apiGet and
   * apiPost put in front of every path.
   */
  private static final String WEB="https://www.heartline.example";
  private static final String API=WEB+"/api/mobile/v1";
  /**
   * callId can be null on entry for a pending outgoing call and is filled in only after the server
   * creates the call. peerCountry keeps its placeholder until the first status poll replaces it.
   */
  private OkHttpClient http; private String callId,callType,peerName,peerCountry="Unavailable",peerId="";private EglBase egl;private PeerConnectionFactory factory;private PeerConnection pc;
  private VideoTrack localVideo,remoteVideo; private AudioTrack localAudio; private VideoSource videoSource; private CameraVideoCapturer capturer; private AudioSource audioSource; private SurfaceTextureHelper textureHelper;
  /**
   * lastSignal is written on OkHttp threads inside a lock on the activity and read on the main
   * thread to build the next poll URL, so it is volatile. offerSent stops the status poll from
   * sending a second initial offer, and finished tells every loop and callback to stop.
   */
  private SurfaceViewRenderer localView,remoteView; private TextView state,countryView,durationView; private LinearLayout root;private AudioManager audio;private boolean offerSent=false,finished=false,speaker=false;private Handler handler=new Handler(Looper.getMainLooper());private volatile int lastSignal=0;private boolean caller;
  /**
   * alreadyAccepted is true when an active call is resumed: it hides the accept and decline
   * buttons and skips the accept request. autoAccept also hides them and goes straight to media.
   */
  private boolean alreadyAccepted=false;private boolean autoAccept=false;private boolean pendingOutgoingCall=false;private Button acceptCallButton,rejectCallButton;private ImageView peerAvatar;private String peerPhotoUrl="";
  /**
   * acceptedAtMs stays 0 until a status poll parses accepted_at. While it is 0 the clock shows
   * zero and ringback may play. serviceDetailsSent limits the restart of the service with full
   * peer details to one time.
   */
  private long acceptedAtMs=0L;private boolean serviceDetailsSent=false;
  /**
   * Ticks once a second from buildUi until finished, and shows elapsed time only after acceptance.
   * For example, 3725 s gives 3725/3600=1, (3725/60)%60=2 and 3725%60=5, so "01:02:05". Math.max
   * clamps to zero when the server's acceptance time is ahead of the local clock.
   */
  private final Runnable durationTicker=new Runnable(){@Override public void run(){if(finished)return;if(acceptedAtMs>0&&durationView!=null){long sec=Math.max(0,(System.currentTimeMillis()-acceptedAtMs)/1000);durationView.setText(String.format(Locale.getDefault(),"%02d:%02d:%02d",sec/3600,(sec/60)%60,sec%60));}handler.postDelayed(this,1000);}};
  /**
   * The broadcast carries no value. The receiver rereads the "speaker" preference, so a sender
   * must write that key before it broadcasts.
   */
  private final BroadcastReceiver speakerReceiver=new BroadcastReceiver(){@Override public void onReceive(Context c,Intent i){speaker=getSharedPreferences("active_call",MODE_PRIVATE).getBoolean("speaker",false);routeSpeaker(speaker);}};

  /**
   * ringbackStarted prevents a second pulse chain, and connectedAckSent limits the /connected
   * report to one. mediaEverConnected suppresses loss beeps before media first connects, and
   * voiceLinkInterrupted pairs each loss tone with one recovery tone.
   */
  private boolean ringbackStarted=false;private boolean connectedAckSent=false;private boolean mediaEverConnected=false;private boolean voiceLinkInterrupted=false;private ToneGenerator ringbackTone,linkTone;
  /**
   * Ringback is only for the caller before acceptance. Removing pending pulses before posting
   * keeps at most one chain queued.
   */
  private void startRingback(){if(!caller||alreadyAccepted||ringbackStarted)return;ringbackStarted=true;handler.removeCallbacks(ringbackPulse);handler.post(ringbackPulse);}
  /**
   * Plays an 1800 ms tone every 4000 ms, leaving 2200 ms of silence, and stops scheduling itself
   * once the call is accepted or finished. The generator is created lazily at volume 65 on the
   * voice-call stream, and a failed tone does not stop the loop.
   */
  private final Runnable ringbackPulse=new Runnable(){@Override public void run(){if(finished||!caller||acceptedAtMs>0)return;try{if(ringbackTone==null)ringbackTone=new ToneGenerator(AudioManager.STREAM_VOICE_CALL,65);ringbackTone.startTone(ToneGenerator.TONE_SUP_RINGTONE,1800);}catch(Exception ignored){}handler.postDelayed(this,4000);}};
  /**
   * Clearing ringbackStarted lets a later "ringing" status with receiver_ringing_at start ringback
   * again.
   */
  private void stopRingback(){handler.removeCallbacks(ringbackPulse);ringbackStarted=false;try{if(ringbackTone!=null){ringbackTone.stopTone();ringbackTone.release();ringbackTone=null;}}catch(Exception ignored){}}
  /**
   * lost=true plays the interruption pattern, and lost=false plays one acknowledge tone when media
   * comes back. The generator is created lazily at volume 70, and any tone failure is swallowed.
   */
  private void playVoiceLinkTone(boolean lost){
    try{
      if(linkTone==null)linkTone=new ToneGenerator(AudioManager.STREAM_VOICE_CALL,70);
      if(lost){
        // Two short beeps: call media was interrupted.
        linkTone.startTone(ToneGenerator.TONE_PROP_BEEP,140);
        // The second beep starts 260 ms after the first, so there is a 120 ms gap after the 140 ms
        // beep. linkTone is checked again because it may have been released in between.
        handler.postDelayed(()->{if(linkTone!=null)linkTone.startTone(ToneGenerator.TONE_PROP_BEEP,140);},260);
      }else{
        // A single longer acknowledge tone marks that media has recovered.
        linkTone.startTone(ToneGenerator.TONE_PROP_ACK,220);
      }
    }catch(Exception ignored){}
  }
  /**
   * removeCallbacksAndMessages(null) clears everything queued on the shared handler, not only tone
   * callbacks. That also drops pending ticker, ringback and poll runs.
   */
  private void releaseVoiceLinkTone(){try{handler.removeCallbacksAndMessages(null);if(linkTone!=null){linkTone.stopTone();linkTone.release();linkTone=null;}}catch(Exception ignored){}}
  /**
   * Notifications are cancelled both by the supplied id and by callId.hashCode() masked to a
   * non-negative int, the same formula finishCallUi uses. For example, a hash of -5 becomes
   * 2147483643. The OkHttp client takes its cookies from the "mmg" preferences. Audio is switched
   * to communication mode, and the window flags wake the screen and show it over the lock screen.
   * buildUi must run before the branch at the end, because every path writes to state. A plain
   * incoming call takes none of the three paths and waits for the accept button.
   */
  @Override public void onCreate(Bundle savedInstanceState){super.onCreate(savedInstanceState);callId=getIntent().getStringExtra("call_id");callType=getIntent().getStringExtra("call_type");peerName=getIntent().getStringExtra("peer_name");peerId=getIntent().getStringExtra("peer_id")==null?"":getIntent().getStringExtra("peer_id");peerPhotoUrl=getIntent().getStringExtra("peer_photo")!=null?getIntent().getStringExtra("peer_photo"):"";caller=getIntent().getBooleanExtra("is_caller",false);pendingOutgoingCall=getIntent().getBooleanExtra("pending_outgoing_call",false);alreadyAccepted=getIntent().getBooleanExtra("resume_active_call",false);autoAccept=getIntent().getBooleanExtra("auto_accept_call",false);int notificationId=getIntent().getIntExtra("incoming_notification_id",0);if(notificationId!=0)NotificationManagerCompat.from(this).cancel(notificationId);if(callId!=null&&!callId.isEmpty())NotificationManagerCompat.from(this).cancel(callId.hashCode()&0x7fffffff);http=new OkHttpClient.Builder().cookieJar(new PersistentCookieJar(getSharedPreferences("mmg",MODE_PRIVATE))).readTimeout(10,TimeUnit.SECONDS).build();audio=(AudioManager)getSystemService(AUDIO_SERVICE);audio.setMode(AudioManager.MODE_IN_COMMUNICATION);speaker=getSharedPreferences("active_call",MODE_PRIVATE).getBoolean("speaker",false);routeSpeaker(speaker);getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);if(Build.VERSION.SDK_INT>=27){setShowWhenLocked(true);setTurnScreenOn(true);}getWindow().getDecorView().setSystemUiVisibility(0);if(Build.VERSION.SDK_INT>=30){getWindow().setDecorFitsSystemWindows(true);}  if(Build.VERSION.SDK_INT>=33)registerReceiver(speakerReceiver,new IntentFilter("com.calbelor.app.SPEAKER_CHANGED"),Context.RECEIVER_NOT_EXPORTED);else registerReceiver(speakerReceiver,new IntentFilter("com.calbelor.app.SPEAKER_CHANGED"));if(autoAccept)IncomingCallRingerService.stop(this);buildUi();if(pendingOutgoingCall){state.setText("Trying to connect...");createOutgoingCallSession();}else if(caller||alreadyAccepted||autoAccept)requestMediaPermissions();}
  // Creates the server-side call first, then requests media permissions.
  private void createOutgoingCallSession(){
    // Without a peer id nothing is posted, and the screen stays up showing only this message.
    if(peerId==null||peerId.isEmpty()){state.setText("Trying to connect... Recipient unavailable.");return;}
    try{
      // Any callType other than "video" is sent to the server as "audio".
      JSONObject payload=new JSONObject().put("type","video".equals(callType)?"video":"audio");
      // apiPost delivers this callback on the main thread, and result is never null, only empty on
      // failure.
      apiPost("/call/"+peerId,payload,(result,error)->{
        // Drops the reply if the screen was closed while the request was in flight.
        if(finished)return;
        String created=result.optString("call_id","");
        if(error!=null||created.isEmpty()){
          // Busy is detected by a case-insensitive substring match on the server's error message.
          // The dialog cannot be cancelled, so only OK closes the call screen.
          if(error!=null&&error.toLowerCase(Locale.US).contains("busy")){
            new AlertDialog.Builder(this)
              .setTitle("Member is busy on another call")
              .setMessage("This member is already on a call. Please try again when the call has ended.")
              .setPositiveButton("OK",(d,w)->finishCallUi()).setCancelable(false).show();
            state.setText("Member is busy on another call.");
          }else{state.setText("Trying to connect... Check your internet connection and try again.");}
          return;
        }
        // From here on, every endpoint path and notification id uses the server-issued id.
        callId=created;
          SharedPreferences sp=getSharedPreferences("active_call",MODE_PRIVATE);
          // Saves the call so it can be resumed. A null peer name is stored as "Member".
          // finishCallUi clears these same preferences.
          sp.edit().putString("call_id",callId).putString("peer_id",peerId).putString("peer_name",peerName==null?"Member":peerName).putString("call_type",callType).putBoolean("is_caller",true).apply();
        // Permissions are requested only once a call id exists, because startMedia and the poll
        // loops build their requests from it.
        requestMediaPermissions();
      });
    }catch(Exception e){state.setText("Trying to connect... Check your internet connection.");}
  }
  /**
   * All sizes are raw pixels. The duration ticker starts here, so it begins even before media is
   * ready.
   */
  private void buildUi(){
    root=new LinearLayout(this);root.setOrientation(LinearLayout.VERTICAL);root.setGravity(Gravity.CENTER);root.setPadding(20,24,20,24);
    GradientDrawable callBackdrop=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{Color.rgb(8,35,48),Color.rgb(18,72,67),Color.rgb(37,34,75)});callBackdrop.setCornerRadius(0);root.setBackground(callBackdrop);
    // The 116 px avatar is clipped to its oval background. The intent's photo URL is loaded first,
    // and a status poll may later replace it.
    peerAvatar=new ImageView(this);peerAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);GradientDrawable avatarBg=new GradientDrawable();avatarBg.setShape(GradientDrawable.OVAL);avatarBg.setColor(Color.rgb(48,75,66));avatarBg.setStroke(3,Color.rgb(126,190,160));peerAvatar.setBackground(avatarBg);peerAvatar.setClipToOutline(true);LinearLayout.LayoutParams avatarLp=new LinearLayout.LayoutParams(116,116);avatarLp.setMargins(0,0,0,14);root.addView(peerAvatar,avatarLp);loadPeerAvatar(peerPhotoUrl);
    TextView heading=new TextView(this);heading.setText((("video".equals(callType))?"📹 Video":"📞 Voice")+" call with "+(peerName==null?"member":peerName));heading.setTextColor(Color.WHITE);heading.setTextSize(22);heading.setGravity(Gravity.CENTER);heading.setTypeface(null,android.graphics.Typeface.BOLD);heading.setLetterSpacing(0.02f);heading.setShadowLayer(8,0,2,Color.argb(110,0,0,0));root.addView(heading);
    state=new TextView(this);state.setText("Connecting call…");state.setTextColor(Color.rgb(255,214,120));state.setTextSize(14);state.setGravity(Gravity.CENTER);state.setPadding(8,5,8,8);root.addView(state);
    countryView=new TextView(this);countryView.setText("🌍 Caller country: "+peerCountry);countryView.setTextColor(Color.rgb(208,232,220));countryView.setTextSize(13);countryView.setGravity(Gravity.CENTER);countryView.setPadding(4,8,4,4);root.addView(countryView);
    durationView=new TextView(this);durationView.setText("00:00:00");durationView.setTextColor(Color.WHITE);durationView.setTextSize(28);durationView.setGravity(Gravity.CENTER);durationView.setPadding(8,8,8,12);root.addView(durationView);handler.post(durationTicker);
    // For video calls the EGL context is created here, and startMedia reuses it. The remote
    // renderer takes the remaining height through weight 1. The local preview is 190x220 and
    // starts mirrored for the front camera.
    if("video".equals(callType)){egl=EglBase.create();remoteView=new SurfaceViewRenderer(this);remoteView.init(egl.getEglBaseContext(),null);remoteView.setMirror(false);root.addView(remoteView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));localView=new SurfaceViewRenderer(this);localView.init(egl.getEglBaseContext(),null);localView.setMirror(true);root.addView(localView,new LinearLayout.LayoutParams(190,220));}
    LinearLayout controls=new LinearLayout(this);controls.setGravity(Gravity.CENTER);controls.setOrientation(LinearLayout.HORIZONTAL);controls.setPadding(0,14,0,6);root.addView(controls);
    // Toggling stores the new value, reroutes audio, relabels the button and calls
    // CallForegroundService.refresh with this context.
    Button speakerButton=callButton(speaker?"🔊":"🔈",speaker?"Speaker ON":"Speaker OFF",Color.rgb(32,112,91));controls.addView(speakerButton);speakerButton.setOnClickListener(v->{speaker=!speaker;getSharedPreferences("active_call",MODE_PRIVATE).edit().putBoolean("speaker",speaker).apply();routeSpeaker(speaker);speakerButton.setText(speaker?"🔊\nSpeaker ON":"🔈\nSpeaker OFF");CallForegroundService.refresh(this);});
    // Mute flips the enabled state of the local audio track. Before setupPeerConnection creates
    // the track, the tap does nothing.
    Button mute=callButton("🎙️","Mute",Color.rgb(46,91,113));controls.addView(mute);mute.setOnClickListener(v->{if(localAudio!=null){boolean enabled=!localAudio.enabled();localAudio.setEnabled(enabled);mute.setText(enabled?"🎙️\nMute":"🔇\nMuted");}});
    // The flip button is disabled until the switch reports back, so switches cannot overlap.
    // Switch callbacks run off the main thread, and only the front camera is mirrored.
    if("video".equals(callType)){Button video=callButton("📷","Video",Color.rgb(89,91,145));controls.addView(video);video.setOnClickListener(v->{if(localVideo!=null){boolean enabled=!localVideo.enabled();localVideo.setEnabled(enabled);video.setText(enabled?"📷\nVideo ON":"🚫\nVideo OFF");}});Button flip=callButton("🔄","Switch camera",Color.rgb(74,105,125));controls.addView(flip);flip.setOnClickListener(v->{if(capturer==null){state.setText("Camera is not ready to switch.");return;}flip.setEnabled(false);capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler(){@Override public void onCameraSwitchDone(boolean isFrontCamera){runOnUiThread(()->{flip.setEnabled(true);flip.setText(isFrontCamera?"🤳\nFront camera":"📷\nBack camera");if(localView!=null)localView.setMirror(isFrontCamera);});}@Override public void onCameraSwitchError(String error){runOnUiThread(()->{flip.setEnabled(true);state.setText("Could not switch camera: "+error);});}});});}
    // On API 31+ a missing BLUETOOTH_CONNECT permission is requested with code 93. That result
    // routes audio and reports in the state text, not on this button.
    Button bluetoothButton=callButton("🎧","Bluetooth",Color.rgb(74,91,103));controls.addView(bluetoothButton);bluetoothButton.setOnClickListener(v->{if(Build.VERSION.SDK_INT>=31&&checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_CONNECT},93);return;}boolean ok=routeBluetooth();bluetoothButton.setText(ok?"🎧\nBluetooth":"⚠️\nUnavailable");});
    LinearLayout bottom=new LinearLayout(this);bottom.setGravity(Gravity.CENTER);bottom.setPadding(0,12,0,0);root.addView(bottom);
    // Accept and decline exist only for an incoming call that is not yet accepted or
    // auto-accepted. Accept disables itself to ignore repeat taps and stops the ringer. The actual
    // accept request is sent from setupPeerConnection after local media exists. Decline closes the
    // screen whether or not the reject request succeeds.
    if(!caller&&!autoAccept&&!alreadyAccepted){acceptCallButton=callButton("✅","ACCEPT",Color.rgb(20,165,91));acceptCallButton.setTextSize(17);acceptCallButton.setMinHeight(88);acceptCallButton.setMinimumHeight(88);acceptCallButton.setPadding(20,18,20,18);acceptCallButton.setTypeface(null,android.graphics.Typeface.BOLD);acceptCallButton.setElevation(16);acceptCallButton.setBackground(callActionBackground(new int[]{Color.rgb(22,190,112),Color.rgb(8,126,82)},Color.rgb(133,255,203)));bottom.addView(acceptCallButton);acceptCallButton.setOnClickListener(v->{if(acceptCallButton==null||!acceptCallButton.isEnabled())return;acceptCallButton.setEnabled(false);acceptCallButton.setText("✅\nACCEPTED");acceptCallButton.setAlpha(.78f);acceptCallButton.setContentDescription("Accepting call");IncomingCallRingerService.stop(this);requestMediaPermissions();});rejectCallButton=callButton("✖️","DECLINE",Color.rgb(190,42,58));rejectCallButton.setTextSize(17);rejectCallButton.setMinHeight(88);rejectCallButton.setMinimumHeight(88);rejectCallButton.setPadding(20,18,20,18);rejectCallButton.setTypeface(null,android.graphics.Typeface.BOLD);rejectCallButton.setElevation(16);rejectCallButton.setBackground(callActionBackground(new int[]{Color.rgb(238,67,91),Color.rgb(153,28,61)},Color.rgb(255,160,176)));bottom.addView(rejectCallButton);rejectCallButton.setOnClickListener(v->{IncomingCallRingerService.stop(this);apiPost("/call/"+callId+"/reject",new JSONObject(),(j,e)->finishCallUi());});}
    Button minimize=callButton("⬇️","Minimize",Color.rgb(55,105,105));bottom.addView(minimize);minimize.setOnClickListener(v->minimizeCallUi());
    // The insets listener re-pads the root so content clears the status and navigation bars and
    // keeps its 24 px margin.
    Button end=callButton("📴","End call",Color.rgb(190,45,65));bottom.addView(end);end.setOnClickListener(v->endCall());root.setOnApplyWindowInsetsListener((v,insets)->{int top=insets.getSystemWindowInsetTop();int bottomInset=insets.getSystemWindowInsetBottom();v.setPadding(20,top+24,20,bottomInset+24);return insets;});
    setContentView(root);
  }
  /**
   * Back sends the task to the background instead of finishing, so the call keeps running.
   */
  @Override public void onBackPressed(){moveTaskToBack(true);}
  /**
   * The bitmap is fetched on a new thread and set on the UI thread. A null bitmap leaves the
   * current image in place.
   */
  private void loadPeerAvatar(String url){if(url==null||url.trim().isEmpty()||peerAvatar==null)return;new Thread(()->{Bitmap bitmap=AvatarImage.fetch(url);if(bitmap!=null)runOnUiThread(()->{if(peerAvatar!=null)peerAvatar.setImageBitmap(bitmap);});}).start();}
  /**
   * Draws a top-to-bottom gradient with 26 px corners and a 2 px outline in the given stroke
   * colour.
   */
  private GradientDrawable callActionBackground(int[] colors,int stroke){GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,colors);bg.setCornerRadius(26);bg.setStroke(2,stroke);return bg;}
  /**
   * The gradient's top colour adds 28 to each channel, capped at 255. For example, rgb(32,112,91)
   * becomes rgb(60,140,119). Zero width with weight 1 makes the buttons in a row share its width
   * equally at 108 px high.
   */
  private Button callButton(String emoji,String label,int color){Button b=new Button(this);b.setText(emoji+"\n"+label);b.setTextColor(Color.WHITE);b.setTextSize(12);b.setAllCaps(false);b.setTypeface(null,android.graphics.Typeface.BOLD);b.setLetterSpacing(0.015f);b.setGravity(Gravity.CENTER);b.setMinWidth(0);b.setMinimumWidth(0);b.setPadding(8,10,8,10);GradientDrawable bg=callActionBackground(new int[]{Color.rgb(Math.min(255,Color.red(color)+28),Math.min(255,Color.green(color)+28),Math.min(255,Color.blue(color)+28)),color},Color.argb(150,255,255,255));b.setBackground(bg);b.setElevation(8);b.setShadowLayer(4,0,2,Color.argb(80,0,0,0));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,108,1);lp.setMargins(5,5,5,5);b.setLayoutParams(lp);return b;}
  /**
   * Asks only for missing permissions, and for the camera only on video calls. If nothing is
   * missing, media starts at once without a dialog.
   */
  private void requestMediaPermissions(){ArrayList<String> perms=new ArrayList<>();if(checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED)perms.add(android.Manifest.permission.RECORD_AUDIO);if("video".equals(callType)&&checkSelfPermission(android.Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)perms.add(android.Manifest.permission.CAMERA);if(!perms.isEmpty()){requestPermissions(perms.toArray(new String[0]),90);return;}startMedia();}
  /**
   * For code 90, one denied permission is enough to stop: media is not started. For code 93, only
   * a first grant leads to a Bluetooth routing attempt.
   */
  @Override public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){super.onRequestPermissionsResult(requestCode,permissions,grantResults);if(requestCode==90){for(int result:grantResults)if(result!=PackageManager.PERMISSION_GRANTED){state.setText("Camera and microphone permissions are required for calls.");return;}startMedia();}else if(requestCode==93&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED){boolean ok=routeBluetooth();state.setText(ok?"Bluetooth audio selected":"Bluetooth audio unavailable");}}
  /**
   * The foreground service starts before any WebRTC work. The factory uses hardware encoding and
   * decoding bound to the EGL context, which is created here for voice calls. The peer connection
   * is built only after /ice-config answers, on the main thread; if that request fails, no
   * connection is made.
   */
  private void startMedia(){try{Intent svc=new Intent(this,CallForegroundService.class);svc.putExtra("label",peerName==null?"MEETAPP call":peerName);svc.putExtra("call_type",callType);svc.putExtra("call_id",callId);svc.putExtra("peer_name",peerName);svc.putExtra("is_caller",caller);svc.putExtra("peer_id",peerId);svc.putExtra("peer_photo",peerPhotoUrl);svc.putExtra("speaker",speaker);if(Build.VERSION.SDK_INT>=26)startForegroundService(svc);else startService(svc);PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());factory=PeerConnectionFactory.builder().setVideoEncoderFactory(new DefaultVideoEncoderFactory((egl==null?(egl=EglBase.create()):egl).getEglBaseContext(),true,true)).setVideoDecoderFactory(new DefaultVideoDecoderFactory((egl==null?(egl=EglBase.create()):egl).getEglBaseContext())).createPeerConnectionFactory();apiGet("/ice-config",(config,error)->{if(error!=null){state.setText("Unable to load call network settings: "+error);return;}setupPeerConnection(config.optJSONArray("ice_servers"));});}catch(Exception e){state.setText("Could not start media: "+e.getMessage());}}
  /**
   * Each ice_servers entry may give urls as an array or a single value, and its username and
   * credential go onto every URL. With none usable, a public STUN server is used. Observer
   * callbacks arrive on WebRTC threads, so UI work is posted. On CONNECTED or COMPLETED,
   * /connected is posted once and a recovery tone plays after an interruption. On DISCONNECTED or
   * FAILED, the loss tone plays once per interruption and ICE restarts, but only the caller sends
   * a new offer. Remote video is attached from whichever of onAddStream or onAddTrack fires.
   */
  private void setupPeerConnection(JSONArray iceServers){try{ArrayList<PeerConnection.IceServer> servers=new ArrayList<>();if(iceServers!=null){for(int i=0;i<iceServers.length();i++){JSONObject x=iceServers.optJSONObject(i);if(x==null)continue;Object urls=x.opt("urls");if(urls instanceof JSONArray){JSONArray a=(JSONArray)urls;for(int z=0;z<a.length();z++){String u=a.optString(z);if(!u.isEmpty())servers.add(PeerConnection.IceServer.builder(u).setUsername(x.optString("username")).setPassword(x.optString("credential")).createIceServer());}}else if(urls!=null){String u=String.valueOf(urls);if(!u.isEmpty())servers.add(PeerConnection.IceServer.builder(u).setUsername(x.optString("username")).setPassword(x.optString("credential")).createIceServer());}}}if(servers.isEmpty())servers.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer());PeerConnection.RTCConfiguration cfg=new PeerConnection.RTCConfiguration(servers);cfg.bundlePolicy=PeerConnection.BundlePolicy.MAXBUNDLE;cfg.rtcpMuxPolicy=PeerConnection.RtcpMuxPolicy.REQUIRE;cfg.continualGatheringPolicy=PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;cfg.sdpSemantics=PeerConnection.SdpSemantics.UNIFIED_PLAN;pc=factory.createPeerConnection(cfg,new PeerConnection.Observer(){@Override public void onSignalingChange(PeerConnection.SignalingState s){runOnUiThread(()->{if(state!=null&&s==PeerConnection.SignalingState.HAVE_LOCAL_OFFER)state.setText("Calling · waiting for member…");else if(state!=null&&s==PeerConnection.SignalingState.HAVE_REMOTE_OFFER)state.setText("Incoming connection · establishing call…");});}@Override public void onIceCandidate(IceCandidate c){try{JSONObject j=new JSONObject().put("sdpMid",c.sdpMid).put("sdpMLineIndex",c.sdpMLineIndex).put("candidate",c.sdp);sendSignal("ice",j);}catch(Exception ignored){}}@Override public void onIceConnectionChange(PeerConnection.IceConnectionState s){runOnUiThread(()->{if(state==null)return;if(s==PeerConnection.IceConnectionState.CONNECTED||s==PeerConnection.IceConnectionState.COMPLETED){state.setText("Call connected");if(voiceLinkInterrupted){voiceLinkInterrupted=false;playVoiceLinkTone(false);}mediaEverConnected=true;if(!connectedAckSent){connectedAckSent=true;apiPost("/call/"+callId+"/connected",new JSONObject(),(j,e)->{});}}else if(s==PeerConnection.IceConnectionState.CHECKING)state.setText("Connecting call…");else if(s==PeerConnection.IceConnectionState.DISCONNECTED){if(mediaEverConnected&&!voiceLinkInterrupted){voiceLinkInterrupted=true;playVoiceLinkTone(true);}state.setText("Connection interrupted · reconnecting…");try{pc.restartIce();if(caller)createOffer();}catch(Exception e){}}else if(s==PeerConnection.IceConnectionState.FAILED){if(mediaEverConnected&&!voiceLinkInterrupted){voiceLinkInterrupted=true;playVoiceLinkTone(true);}state.setText("Connection failed · checking network…");try{pc.restartIce();if(caller)createOffer();}catch(Exception e){}}else if(s==PeerConnection.IceConnectionState.CLOSED)state.setText("Call connection closed");});}@Override public void onIceConnectionReceivingChange(boolean b){}@Override public void onIceGatheringChange(PeerConnection.IceGatheringState s){}@Override public void onAddStream(MediaStream s){if(s.videoTracks.size()>0){remoteVideo=s.videoTracks.get(0);if(remoteView!=null)remoteVideo.addSink(remoteView);}}@Override public void onRemoveStream(MediaStream s){}@Override public void onDataChannel(DataChannel d){}@Override public void onRenegotiationNeeded(){}@Override public void onAddTrack(RtpReceiver r,MediaStream[] ms){if(r.track() instanceof VideoTrack){remoteVideo=(VideoTrack)r.track();if(remoteView!=null)remoteVideo.addSink(remoteView);}  }@Override public void onIceCandidatesRemoved(IceCandidate[] c){}});
    // These constraints ask WebRTC's microphone processing for echo cancellation, noise
    // suppression, automatic gain and a high-pass filter.
    MediaConstraints audioConstraints = new MediaConstraints();
    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
    // The audio track is always added. The camera chosen is the first front-facing one, or else
    // the first listed; with no camera the call carries audio only. Capture runs at 640x480 and 24
    // fps, and frames go to the local preview and to the connection under the same stream id as
    // audio.
    audioSource = factory.createAudioSource(audioConstraints);localAudio=factory.createAudioTrack("mmg_audio",audioSource);pc.addTrack(localAudio,Collections.singletonList("mmg_stream"));if("video".equals(callType)){Camera2Enumerator en=new Camera2Enumerator(this);String[] names=en.getDeviceNames();String chosen=null;for(String n:names)if(en.isFrontFacing(n)){chosen=n;break;}if(chosen==null&&names.length>0)chosen=names[0];if(chosen!=null){capturer=en.createCapturer(chosen,null);videoSource=factory.createVideoSource(false);textureHelper=SurfaceTextureHelper.create("MMGCamera",egl.getEglBaseContext());capturer.initialize(textureHelper,this,videoSource.getCapturerObserver());capturer.startCapture(640,480,24);localVideo=factory.createVideoTrack("mmg_video",videoSource);localVideo.addSink(localView);pc.addTrack(localVideo,Collections.singletonList("mmg_stream"));}}
    // The callee reports acceptance once local media is set up.
    if(!caller&&!alreadyAccepted)apiPost("/call/"+callId+"/accept",new JSONObject(),(j,e)->{if(e!=null){state.setText(e);if(acceptCallButton!=null){acceptCallButton.setEnabled(false);acceptCallButton.setText("⏳\nUNAVAILABLE");acceptCallButton.setAlpha(.65f);}}else{alreadyAccepted=true;state.setText("Call accepted · connecting media…");if(acceptCallButton!=null){acceptCallButton.setEnabled(false);acceptCallButton.setText("✅\nACCEPTED");acceptCallButton.setAlpha(.78f);acceptCallButton.setVisibility(View.VISIBLE);}if(rejectCallButton!=null)rejectCallButton.setVisibility(View.GONE);}});handler.post(pollStatus);handler.post(pollSignals);handler.post(heartbeatTask);}catch(Exception e){state.setText("Could not initialize call media: "+e.getMessage());}}
  /**
   * offerSent is set before the asynchronous offer so the next status poll does not start another.
   * SimpleSdp sends an offer or answer only after it has been applied as the local description,
   * and creation or set errors appear in the state text.
   */
  private void createOffer(){offerSent=true;pc.createOffer(new SimpleSdp("offer"),new MediaConstraints());}private class SimpleSdp implements SdpObserver{String kind;SimpleSdp(String k){kind=k;}@Override public void onCreateFailure(String s){runOnUiThread(()->state.setText(s));}@Override public void onCreateSuccess(SessionDescription d){pc.setLocalDescription(new SdpObserver(){@Override public void onCreateFailure(String s){}@Override public void onCreateSuccess(SessionDescription x){}@Override public void onSetFailure(String s){}@Override public void onSetSuccess(){try{sendSignal(kind,new JSONObject().put("type",d.type.canonicalForm()).put("sdp",d.description));}catch(Exception ignored){}}},d);}@Override public void onSetFailure(String s){runOnUiThread(()->state.setText(s));}@Override public void onSetSuccess(){}}
  /**
   * Reschedules itself every second without waiting for the reply, so slow requests can overlap.
   * "ringing" with receiver_ringing_at shows "Ringing…" and starts the caller's ringback; without
   * it, ringback stops. Only the first 19 characters of accepted_at are parsed, as UTC. Fractional
   * seconds or a zone suffix are cut off, and a shorter or invalid value falls back to the current
   * time. ended, rejected or missed closes the screen. Once status is active, the caller sends the
   * first offer.
   */
  private final Runnable pollStatus=new Runnable(){public void run(){if(finished)return;apiGet("/call/"+callId,(j,e)->{if(e!=null){state.setText(e);return;}String s=j.optString("status");String receiverRinging=j.optString("receiver_ringing_at","");if(state!=null&&"ringing".equals(s)){if(!receiverRinging.isEmpty()){state.setText("Ringing…");if(caller&&acceptedAtMs==0)startRingback();}else{state.setText(caller?"Calling…":"Connecting incoming call…");if(caller)stopRingback();}}else if(state!=null&&"active".equals(s)&&state.getText().toString().startsWith("Connecting"))state.setText("Call accepted · connecting media…");peerId=j.optString("peer_id",peerId);peerName=j.optString("peer_name",peerName);String photo=j.optString("peer_photo",peerPhotoUrl);if(photo!=null && !photo.isEmpty() && !photo.equals(peerPhotoUrl)){peerPhotoUrl=photo;loadPeerAvatar(peerPhotoUrl);}peerCountry=j.optString("caller_country","Unavailable"); if(countryView!=null){countryView.setText("🌍 Caller country: "+peerCountry);}String accepted=j.optString("accepted_at","");if("active".equals(s))stopRingback(); if("active".equals(s)&&acceptedAtMs==0&&!accepted.isEmpty()){try{SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",Locale.US);f.setTimeZone(TimeZone.getTimeZone("UTC"));acceptedAtMs=f.parse(accepted.substring(0,19)).getTime();}catch(Exception ignored){acceptedAtMs=System.currentTimeMillis();}}if("ended".equals(s)||"rejected".equals(s)||"missed".equals(s)){finishCallUi();return;}Intent svc=new Intent(CallActivity.this,CallForegroundService.class);svc.putExtra("label",peerName==null?"MEETAPP call":peerName);svc.putExtra("call_type",callType);svc.putExtra("call_id",callId);svc.putExtra("peer_name",peerName);svc.putExtra("is_caller",caller);svc.putExtra("peer_id",peerId);svc.putExtra("peer_photo",peerPhotoUrl);svc.putExtra("speaker",speaker);if(!serviceDetailsSent&&!peerId.isEmpty()){if(Build.VERSION.SDK_INT>=26)startForegroundService(svc);else startService(svc);serviceDetailsSent=true;}if(caller&&"active".equals(s)&&!offerSent)createOffer();});handler.postDelayed(this,1000);}};
  /**
   * Posts every 60 seconds from media start, and the reply is ignored.
   */
  private final Runnable heartbeatTask=new Runnable(){public void run(){if(finished)return;apiPost("/heartbeat",new JSONObject(),(j,e)->{});handler.postDelayed(this,60000);}};
  /**
   * Polls every 700 ms under WEB rather than API. The after cursor only moves forward, and a signal
   * at or below it, which an overlapping poll has handled, is skipped. Failed polls are ignored, and
   * the next poll repeats the same cursor. Signals are handled on the OkHttp thread.
   */
  private final Runnable pollSignals=new Runnable(){public void run(){if(finished)return;Request req=new Request.Builder().url(WEB+"/call/"+callId+"/signals?after="+lastSignal).get().build();http.newCall(req).enqueue(new Callback(){@Override public void onFailure(Call c,IOException e){}@Override public void onResponse(Call c,Response r)throws IOException{String t=r.body()==null?"{}":r.body().string();try{JSONArray a=new JSONObject(t).optJSONArray("signals");if(a!=null)for(int i=0;i<a.length();i++){JSONObject x=a.getJSONObject(i);synchronized(CallActivity.this){if(x.optInt("id")<=lastSignal)continue;lastSignal=x.optInt("id");}handleSignal(x);}}catch(Exception ignored){}}});handler.postDelayed(this,700);}};
  /**
   * Runs on an OkHttp thread. "ice" adds a candidate. Any other type is read as an SDP, with
   * "offer" mapping to OFFER and everything else to ANSWER. Once a remote offer is applied, an
   * answer is created and sent through SimpleSdp. A signal without a payload is dropped, but the
   * cursor has already moved past it.
   */
  private void handleSignal(JSONObject signal){try{String type=signal.optString("type");JSONObject payload=signal.optJSONObject("payload");if(payload==null)return;if("ice".equals(type)){pc.addIceCandidate(new IceCandidate(payload.optString("sdpMid"),payload.optInt("sdpMLineIndex"),payload.optString("candidate")));return;}SessionDescription description=new SessionDescription("offer".equals(type)?SessionDescription.Type.OFFER:SessionDescription.Type.ANSWER,payload.optString("sdp"));pc.setRemoteDescription(new SdpObserver(){@Override public void onCreateFailure(String s){}@Override public void onCreateSuccess(SessionDescription s){}@Override public void onSetFailure(String s){}@Override public void onSetSuccess(){if("offer".equals(type))pc.createAnswer(new SimpleSdp("answer"),new MediaConstraints());}},description);}catch(Exception ignored){}}
  /**
   * Posts {type, payload} to the WEB signal mailbox. Failures are dropped, and the response is
   * closed at once because its body is not needed.
   */
  private void sendSignal(String type,JSONObject payload){try{JSONObject j=new JSONObject().put("type",type).put("payload",payload);RequestBody b=RequestBody.create(j.toString(),MediaType.parse("application/json; charset=utf-8"));Request req=new Request.Builder().url(WEB+"/call/"+callId+"/signals").post(b).build();http.newCall(req).enqueue(new Callback(){@Override public void onFailure(Call c,IOException e){}@Override public void onResponse(Call c,Response r)throws IOException{r.close();}});}catch(Exception ignored){}}
  /**
   * The result is never null: it is an empty object on network failure or an unparseable body.
   * error is null only for status codes below 400; otherwise it is the body's "message", or
   * "Request failed" when there is none. Network errors pass the exception message. Callbacks
   * always run on the UI thread.
   */
  interface ApiResult{void done(JSONObject result,String error);}private void apiGet(String path,ApiResult cb){Request req=new Request.Builder().url(API+path).get().build();http.newCall(req).enqueue(new Callback(){@Override public void onFailure(Call c,IOException e){runOnUiThread(()->cb.done(new JSONObject(),e.getMessage()));}@Override public void onResponse(Call c,Response r)throws IOException{String t=r.body()==null?"{}":r.body().string();JSONObject j;try{j=new JSONObject(t);}catch(Exception e){j=new JSONObject();}JSONObject out=j;runOnUiThread(()->cb.done(out,r.code()>=400?out.optString("message","Request failed"):null));}});}
  /**
   * Works like apiGet, but sends data as a JSON body.
   */
  private void apiPost(String path,JSONObject data,ApiResult cb){RequestBody b=RequestBody.create(data.toString(),MediaType.parse("application/json; charset=utf-8"));Request req=new Request.Builder().url(API+path).post(b).build();http.newCall(req).enqueue(new Callback(){@Override public void onFailure(Call c,IOException e){runOnUiThread(()->cb.done(new JSONObject(),e.getMessage()));}@Override public void onResponse(Call c,Response r)throws IOException{String t=r.body()==null?"{}":r.body().string();JSONObject j;try{j=new JSONObject(t);}catch(Exception e){j=new JSONObject();}JSONObject out=j;runOnUiThread(()->cb.done(out,r.code()>=400?out.optString("message","Request failed"):null));}});}
  /**
   * The screen closes when the server replies, whether the end request succeeded or not.
   */
  private void endCall(){if(finished)return;apiPost("/call/"+callId+"/end",new JSONObject(),(j,e)->finishCallUi());}
  /**
   * On API 31+ the first Bluetooth SCO device is chosen, and the result is whatever
   * setCommunicationDevice returns; with none available it returns false. Older versions start SCO
   * and report true without checking the link. Any exception gives false.
   */
  private boolean routeBluetooth(){try{if(Build.VERSION.SDK_INT>=31){for(AudioDeviceInfo d:audio.getAvailableCommunicationDevices()){if(d.getType()==AudioDeviceInfo.TYPE_BLUETOOTH_SCO)return audio.setCommunicationDevice(d);}return false;}audio.startBluetoothSco();audio.setBluetoothScoOn(true);return true;}catch(Exception e){return false;}}
  /**
   * On API 31+, enabling picks the first built-in speaker, while disabling picks the last earpiece
   * listed because that loop does not break. With no match, routing is left unchanged. Older
   * versions, or an exception, fall back to the speakerphone flag.
   */
  private void routeSpeaker(boolean enabled){try{if(Build.VERSION.SDK_INT>=31){AudioDeviceInfo target=null;for(AudioDeviceInfo d:audio.getAvailableCommunicationDevices()){if(enabled&&d.getType()==AudioDeviceInfo.TYPE_BUILTIN_SPEAKER){target=d;break;}if(!enabled&&d.getType()==AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)target=d;}if(target!=null)audio.setCommunicationDevice(target);return;}audio.setSpeakerphoneOn(enabled);}catch(Exception e){audio.setSpeakerphoneOn(enabled);}}
/**
 * Tries picture-in-picture at 1:1, or 16:9 for video. If that is refused or unavailable, it brings
 * the existing MainActivity to the front and leaves this activity running.
 */
private void minimizeCallUi(){if(finished)return;if(Build.VERSION.SDK_INT>=26){try{Rational ratio=new Rational(1,1);if("video".equals(callType))ratio=new Rational(16,9);PictureInPictureParams params=new PictureInPictureParams.Builder().setAspectRatio(ratio).build();if(enterPictureInPictureMode(params))return;}catch(Exception ignored){}}Intent main=new Intent(this,MainActivity.class);main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);startActivity(main);}
/**
 * Going home enters picture-in-picture automatically on API 26+. Unlike the minimize button, it
 * has no fallback.
 */
@Override public void onUserLeaveHint(){super.onUserLeaveHint();if(Build.VERSION.SDK_INT>=26&&!finished){try{Rational ratio=new Rational(1,1);if("video".equals(callType))ratio=new Rational(16,9);enterPictureInPictureMode(new PictureInPictureParams.Builder().setAspectRatio(ratio).build());}catch(Exception ignored){}}}
/**
 * The finished flag makes this run once. Clearing the handler stops the ticker, ringback and all
 * poll loops. The capturer stops before the connection closes, the connection closes before the
 * sources and the factory are disposed, and the renderers release before the EGL context. Audio
 * mode is restored to normal after routing is reset, and before API 31 after Bluetooth SCO stops.
 */
private void finishCallUi(){ if(finished)return;finished=true;IncomingCallRingerService.stop(this);stopRingback();releaseVoiceLinkTone();handler.removeCallbacksAndMessages(null);try{NotificationManagerCompat nm=NotificationManagerCompat.from(this);nm.cancel(2026);if(callId!=null&&!callId.isEmpty())nm.cancel(callId.hashCode()&0x7fffffff);}  
catch(Exception ignored){}try{if(capturer!=null){capturer.stopCapture();capturer.dispose();}if(textureHelper!=null)textureHelper.dispose();if(pc!=null)pc.close();if(videoSource!=null)videoSource.dispose();if(audioSource!=null)audioSource.dispose();if(factory!=null)factory.dispose();if(localView!=null)localView.release();if(remoteView!=null)remoteView.release();if(egl!=null)egl.release();if(Build.VERSION.SDK_INT<31){audio.setBluetoothScoOn(false);audio.stopBluetoothSco();}routeSpeaker(false);audio.setMode(AudioManager.MODE_NORMAL);stopService(new Intent(this,CallForegroundService.class));
    // Clearing the preferences also drops the saved speaker choice, so the next call starts with
    // speaker off.
    getSharedPreferences("active_call",MODE_PRIVATE).edit().clear().apply();
  }catch(Exception ignored){}try{unregisterReceiver(speakerReceiver);}catch(Exception ignored){}  finish();}
/**
 * When Android destroys the screen while the call runs, the poll loops, receiver, connection, camera
 * and EGL context are let go of as in finishCallUi; the call itself, its service and its saved state
 * stay, so the ongoing notification can reopen it.
 */
@Override protected void onDestroy(){if(!finished){finished=true;stopRingback();releaseVoiceLinkTone();try{if(capturer!=null){capturer.stopCapture();capturer.dispose();}if(textureHelper!=null)textureHelper.dispose();if(pc!=null)pc.close();if(videoSource!=null)videoSource.dispose();if(audioSource!=null)audioSource.dispose();if(factory!=null)factory.dispose();if(localView!=null)localView.release();if(remoteView!=null)remoteView.release();if(egl!=null)egl.release();}catch(Exception ignored){}try{unregisterReceiver(speakerReceiver);}catch(Exception ignored){}}super.onDestroy();}}
