/*
 * An Android service that holds a Socket.IO notification connection and turns incoming messages
 * into text in the chosen language. onStartCommand acts on the intent action. START reads the
 * socket URL from preferences, loops the raw 'silence' clip, and creates or refreshes a
 * SocketIoHandler tied to the stored login token. STOP releases the player and socket and stops
 * the service, and the language action reloads words and updates the notification channel. As the
 * handler's IMessageHandler, onMessage formats each message and either broadcasts it locally while
 * the app process is in the foreground or posts a notification. The running flag and currentToken
 * record whether a socket is active and which token it was built with.
 */
package com.cysavio.notify;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysavio.notify.data.MessageData;
import com.cysavio.notify.data.SharedPreferencesUtil;
import com.cysavio.notify.handler.IMessageHandler;
import com.cysavio.notify.word.LanguageManager;
import com.cysavio.notify.word.LanguageWord;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SocketService extends Service implements IMessageHandler  {
    public static final String ACTION_START = "com.socket.service.START";
    public static final String ACTION_STOP = "com.socket.service.STOP";
    public static final String ACTION_UPDATE_LANGUAGE = "com.socket.service.language";
    /**
     * MessageReceiver filters on this same action string to pick up foreground messages.
     */
    public static final String RECEIVER_NAME = "com.socket.service.receiver";

    public static final String SOCKET_URL = "com.socket.socket.url";
    private static final String TAG = "SocketService";

    /**
     * Notification ids already handed out by getNotifyId during the life of this service instance.
     */
    private final Set<Integer> useSet = new HashSet<>();


    private static final String CHANNEL_ID = "MyChannelId";
    /**
     * Loaded by reflection in onCreate and used as the activity opened by tapping a notification.
     */
    private static final String MainClassName = "com.cysavio.proxy.CysaVioPlayerNativeActivity";

    protected String language = "";
    protected String wordPath = "";
    protected String title = "FishPoker";
    /**
     * The defaults for title and serviceContent stay in use when loadWord finds empty stored
     * values.
     */
    protected String serviceContent = "running";

    /**
     * loadWord must run before updateNotifyChannel, because the channel name and description come
     * from languageWord. running is created here, since onStartCommand and doStart read it without
     * a null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try{
            mainActivityClass = Class.forName(MainClassName);

        }catch (Exception e){
            // If the class cannot be loaded, mainActivityClass stays null.
            Log.e(TAG, "not find main class " + mainActivityClass + " " + e.getMessage());
        }

        loadWord();
        this.running = new AtomicBoolean(false);
        this.currentToken="";

        updateNotifyChannel();

        // 创建通知
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(this.title)
                .setContentText(this.serviceContent)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .build();

        // The service goes into the foreground with notification id 1 only when
        // UnityAdapter.isOpenBackSet reports true.
        boolean keep = UnityAdapter.isOpenBackSet(this);
        if (keep)
        {
            startForeground(1, notification); // 1 是通知的 ID
        }

        Log.i(TAG, "onCreate");
    }

    private int notifyCounter = 0;
    /**
     * Ids start at the creation time in epoch seconds. A service created at 1,700,000,000 s gives
     * 1700000000 to its first notification and 1700000001 to its second.
     */
    protected int notifyIdStart = (int) (System.currentTimeMillis() / 1000L);
    private String notifyName = "";
    private String notifyDes = "";

    /**
     * Creates the channel if it is missing. If its name or description differs,
     * createNotificationChannel is called again with the existing channel so the new text is
     * applied. Below Android 8.0 nothing happens.
     */
    protected void updateNotifyChannel()
    {
        // 创建通知渠道（适用于 Android 8.0 及以上版本）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager == null)
            {
                Log.e(TAG , "can not create notify channel  because notifyManager is null");
                return;
            }

            NotificationChannel existingChannel = notificationManager.getNotificationChannel(CHANNEL_ID);

            if (existingChannel == null) {
                // 渠道不存在，创建新渠道
                NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID,
                        this.notifyName,
                        NotificationManager.IMPORTANCE_HIGH
                );
                channel.setDescription(this.notifyDes);
                notificationManager.createNotificationChannel(channel);
            } else {
                if (!existingChannel.getName().equals(this.notifyName) ||
                        !existingChannel.getDescription().equals(this.notifyDes)) {
                    // 名称或描述不同，更新渠道
                    existingChannel.setName(this.notifyName);
                    existingChannel.setDescription(this.notifyDes);
                    notificationManager.createNotificationChannel(existingChannel);
                }
                // 名称和描述相同，不需要执行任何操作
            }
        }
    }

    /**
     * Each value is read from preferences, and an empty stored title or serviceContent keeps the
     * current value. The channel name and description are looked up with fallback text, and they
     * are then used for both the channel and the posted notifications.
     */
    protected void loadWord()
    {
        this.language = SharedPreferencesUtil.getString("language",this);
        this.wordPath = SharedPreferencesUtil.getString("wordPath",this);
        String title = SharedPreferencesUtil.getString("title",this);
        String serviceContent = SharedPreferencesUtil.getString("serviceContent",this);
        this.title = title.isEmpty() ? this.title : title;
        this.serviceContent = serviceContent.isEmpty() ? this.serviceContent : serviceContent;

        this.languageWord = LanguageManager.getInstance().loadWord(this.language,this.wordPath);
        this.notifyName = this.languageWord.getWord("90000040","遊戲通知");
        this.notifyDes = this.languageWord.getWord("90000041","打開開關，可以收到牌局消息、俱樂部等通知");
    }


    protected LanguageWord languageWord;

    protected MediaPlayer mediaPlayer;

    /**
     * Playback starts here and loops, so a following startMediaPlayer sees isPlaying and returns
     * at once.
     */
    protected void createMediaPlayer()
    {
        if (this.mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this,R.raw.silence);
            // 设置为循环播放
            mediaPlayer.setLooping(true);
            // 开始播放
            mediaPlayer.start();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // 如果不需要绑定服务，返回null
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A service ended without ACTION_STOP releases its player and closes its socket too.
        stopMediaPlayer();
        stopSocketIo();
        Log.i(TAG, "onDestroy");
    }

    /**
     * The action checks are separate ifs compared case-insensitively. Under START_STICKY, a
     * restart by the system delivers a null intent, which leaves the service idle until a START
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 处理启动服务时的逻辑
        Log.i(TAG, "onStartCommand");
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }

        if (intent.getAction().equalsIgnoreCase(ACTION_START)) {
            Log.i(TAG, "action start");
            // 获取参数
            String url = SharedPreferencesUtil.getString("notifyUrl",this);
            if (url == null || url.isEmpty()) {
                Log.e(TAG, "not find socket url");
                return START_STICKY; // 继续运行服务
            }
            // Stored before doStart because createSocketIO builds the handler from this field.
            this.socketUrl = url;

            doStart();
        }

        if (intent.getAction().equalsIgnoreCase(ACTION_STOP)) {
            Log.i(TAG, "action stop");
            doStop();
        }

        if (intent.getAction().equalsIgnoreCase(ACTION_UPDATE_LANGUAGE)) {
            loadWord();
            updateNotifyChannel();
        }


        return START_STICKY; // 返回START_STICKY使服务在被杀死后自动重启
    }

    /**
     * compareAndSet lets only the first of several stops act. Clearing currentToken means a later
     * start builds a fresh socket.
     */
    protected void doStop() {
        if (this.running.compareAndSet(true, false)) {
            this.currentToken = "";
            // 停止服务
            stopMediaPlayer();
            stopSocketIo();
            stopSelf();
            Log.i(TAG, "stop success");
        } else {
            Log.e(TAG, "stop error current is not running");
        }
    }

    /**
     * The player is started on every START. If the service is already running, doRestart decides
     * whether the socket must be rebuilt; otherwise a socket is created and running is set.
     */
    protected void doStart()
    {
        startMediaPlayer();
        if (this.running.get()) {
            doRestart();
            return;
        }

        createSocketIO();

        this.running.set(true);
    }

    /**
     * There are four cases. An empty stored token keeps the current socket. An empty currentToken
     * rebuilds it. Tokens equal ignoring case, such as "AbC" and "abc", change nothing. Any other
     * new token rebuilds the socket.
     */
    protected void doRestart()
    {
        String newToken = getToken();
        if (newToken == null || newToken.isEmpty()) {
            Log.e(TAG, "current token is nil");
            return;
        }
        // A socket started before login has no token, so the new token connects again.
        if (this.currentToken == null || this.currentToken.isEmpty()) {
            Log.e(TAG, "service is running but current token is nil");
            createSocketIO();
            return;
        }

        if (this.currentToken.equalsIgnoreCase(newToken)) {
            Log.i(TAG, "current token equals new token  nothing to do");
            return;
        }

        createSocketIO();
    }


    /**
     * Reads "token" from the private "MyPreferences" file, or "" if it is absent.
     */
    public String getToken() {
        SharedPreferences sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getString("token", "");
    }

    // socket url
    protected String socketUrl;
    // 是否在运行
    protected AtomicBoolean running;

    protected String currentToken;

    protected SocketIoHandler socketIoHandler;

    protected Class<?> mainActivityClass;
    /**
     * Any previous handler is closed first. The token is copied into currentToken so that
     * doRestart can later compare it, and the new handler keeps that URL and token for its whole
     * life.
     */
    protected void createSocketIO() {
        if (socketIoHandler != null) {
            stopSocketIo();
        }
        this.currentToken = getToken();
        this.socketIoHandler = new SocketIoHandler(this.socketUrl,this.currentToken);
        this.socketIoHandler.setMessageHandler(this);
        this.socketIoHandler.connect();
    }
    /**
     * On Android 8.0 and later the player is started only if audio focus is granted, and the focus
     * request is given up right after start. If focus is refused, the player stays created but not
     * playing.
     */
    protected void startMediaPlayer()
    {
        if (mediaPlayer == null) {
            createMediaPlayer();
        }
        if (mediaPlayer.isPlaying()) {
            return;
        }
        // service start backend music
        AudioManager audioManager =
                (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(focusChange -> {
                    })
                    .build();

            int res = audioManager.requestAudioFocus(focusRequest);
            if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Log.i("MusicService", "Audio focus granted, starting music");
                mediaPlayer.start();

                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            mediaPlayer.start();
        }

    }

    protected void stopMediaPlayer()
    {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }

            // Releasing it frees the native player; dropping the reference makes the next
            // startMediaPlayer build a new player.
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * Setting the field to null makes repeat calls do nothing, and it makes createSocketIO's null
     * check skip the close.
     */
    protected void stopSocketIo() {
        if (socketIoHandler != null) {
            socketIoHandler.close();
            socketIoHandler = null;
        }
    }

    /**
     * These connection and authentication callbacks have empty bodies; of the IMessageHandler
     * callbacks, only onMessage acts.
     */
    @Override
    public void onDisConnect() {

    }

    @Override
    public void onConnectError(String errorCode) {
    }

    @Override
    public void onAuthError(String errorCode) {

    }

    @Override
    public void onConnectSuccess() {

    }

    @Override
    public void onAuthSuccess() {

    }

    /**
     * The foreground check is done once per batch, so every message in a batch takes the same
     * route.
     */
    @Override
    public void onMessage(List<MessageData> messages) {
        if (messages == null || messages.isEmpty()) {
            return;
        }

        boolean isForeground = isAppInForeground();
        Log.d(TAG , "isForeground " +isForeground);
        for (MessageData message : messages) {
            // The wordId selects the language text and params fill it. The result is the broadcast
            // content or the notification text.
            String messageStr = languageWord.format(message.getWordId(),message.getParams());
            if (isForeground) {
                Intent intent = new Intent(RECEIVER_NAME);
                intent.putExtra("content", messageStr);
                intent.putExtra("time", message.getTime());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } else {
                sendNotification(messageStr);
            }
        }
    }

    /**
     * Returns true only when a running process named after this package reports
     * IMPORTANCE_FOREGROUND. A missing manager or process list counts as background.
     */
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                activityManager.getRunningAppProcesses();
        if (appProcesses == null) return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * On Android 13 and later, the message is dropped if POST_NOTIFICATIONS has not been granted.
     * Request code 0 gives every notification the same PendingIntent, whose tap brings the main
     * activity to the top.
     */
    private void sendNotification(String messageStr) {
        Log.d(TAG,"sendNotification" + messageStr);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager == null) {
            Log.e(TAG, "notificationManager is nil");
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED) {

                Log.e(TAG,"Notification permission not granted");
                return;
            }
        }

        Intent intent = new Intent(this, mainActivityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(this.notifyName)
                .setContentText(messageStr)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true) // 点击后通知消失
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .build();

        // Each call gets a new id, so each message shows as its own notification instead of
        // replacing the last one.
        notificationManager.notify(getNotifyId(), notification);
    }

    /**
     * The counter goes up on every call. If notifyIdStart plus the counter is already in useSet,
     * the method calls itself with the next value. For example, with start 1000 and counter 0 it
     * returns 1000, and the next call returns 1001.
     */
    private int getNotifyId()
    {
        // 预期不会同时有两个相同的 通知
        int id = this.notifyIdStart + this.notifyCounter;
        this. notifyCounter +=1;

        if (useSet.contains(id)) {
          return getNotifyId();
        } else {
            useSet.add(id);
            return id;
        }
    }

}
