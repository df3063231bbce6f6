/*
 * Drives the push path from end to end. UnityAdapter calls from the activity start SocketService
 * intents, and the test hands each intent to a single service itself. That service plays a sound,
 * opens a socket to a local PushServer and authenticates with the login token. Pushed messages are
 * formatted from per-language word files in a temporary folder. They reach the game as OnMessage
 * lines when the app is in front, or become notifications when it is behind. Further cases cover
 * token changes, a server-side close, a foreground restart, missing permission and the settings
 * screen.
 */
package com.cysavio.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;

import com.cysavio.Game;
import com.cysavio.proxy.CysaVioPlayerNativeActivity;
import com.cysavio.stubs.PushServer;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * One server is shared by the whole class and started once, and setUp clears its recorded
     * tokens so that each test sees only its own.
     */
    private static PushServer push;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private CysaVioPlayerNativeActivity activity;
    private Application app;
    private String wordDir;

    @BeforeClass
    public static void startPushServer() throws Exception {
        push = new PushServer();
    }

    @AfterClass
    public static void stopPushServer() {
        push.stop();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The device's media engine: any sound plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
        wordDir = folder.getRoot().getAbsolutePath();
        // Words 90000040 and 90000041 become the notification channel's name and description, 1001
        // and 1002 take {n} parameters, and gold is a word that a parameter can name.
        words("zh", "/// notices\n90000040 遊戲通知\n90000041 牌局消息\n1001 {0} won {1}\n1002 You got {0}\ngold Gold\n");
        words("en", "90000040 Game news\n90000041 Table news\n");
        push.tokens.clear();
    }

    private void words(String language, String text) throws Exception {
        Files.write(new File(wordDir, language + ".txt").toPath(), text.getBytes("UTF-8"));
    }

    /** Runs the service intent that UnityAdapter last started, as Android would. */
    private ServiceController<SocketService> deliver(ServiceController<SocketService> service) {
        Game.until(() -> true);
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // The first delivery builds and creates the service, and later deliveries reuse it, so
        // fields such as socketIoHandler can be compared across commands.
        if (service == null) {
            service = Robolectric.buildService(SocketService.class, intent).create();
        }
        // startCommand(0, 1) passes flags 0 and start id 1 to onStartCommand.
        return service.withIntent(intent).startCommand(0, 1);
    }

    private ServiceController<SocketService> login(String token) {
        UnityAdapter.init("zh", wordDir, "Poker", "keeps you posted", push.url(), activity);
        UnityAdapter.loginSuccess(token, activity);
        ServiceController<SocketService> service = deliver(null);
        // Waits until the server has recorded this token and holds exactly one client, so the
        // socket is up and authenticated before the test goes on.
        Game.until(() -> push.tokens.contains(token) && push.clients() == 1);
        return service;
    }

    private static Map<String, Object> entry(long wordId, Object... params) {
        // The time is fixed so that the time in the OnMessage payload can be checked exactly.
        return Map.of("wordId", wordId, "params", List.of(params), "time", 1700000000L);
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private void toBackground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        // Listing this package as IMPORTANCE_CACHED puts the app behind, and in that state pushes
        // come out as notifications rather than game lines.
        info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
    }

    private void logout(ServiceController<SocketService> service) {
        UnityAdapter.loginOut(activity);
        deliver(service);
        // Logout counts as done only once the server reports no clients.
        Game.until(() -> push.clients() == 0);
    }

    @Test
    public void loginStartsTheServiceWhichPlaysConnectsAndAuthenticates() {
        ServiceController<SocketService> service = login("token-1");

        assertTrue(service.get().mediaPlayer.isPlaying());
        assertEquals(List.of("token-1"), push.tokens);
        assertEquals("Poker", service.get().title);
        logout(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(service.get().socketIoHandler);
    }

    @Test
    public void messagesInFrontReachTheGameFormattedFromTheWords() throws Exception {
        ServiceController<SocketService> service = login("token-2");
        ShadowLog.clear();

        // The test waits for three game lines from the two pushes and checks them in order.
        push.push(1, List.of(entry(1001, "Ann", 5)));
        push.push(0, List.of(Map.of("wordId", 1001L), entry(1001, "Ann", 5), entry(1002, "wordId_gold"),
                entry(1002, Map.of("zh", "金幣", "en", "coins"))));

        Game.until(() -> Game.lines().size() == 3);
        // Each game line is the OnMessage prefix followed by JSON, so cutting off the prefix
        // leaves a payload that holds content and time.
        JSONObject first = new JSONObject(Game.lines().get(0).substring("ZSDKCallbackObject.OnMessage ".length()));
        assertEquals("Ann won 5", first.getString("content"));
        assertEquals(1700000000L, first.getLong("time"));
        assertTrue(Game.lines().get(1).contains("You got Gold"));
        // The map parameter resolves to its zh entry, zh being the language given to init.
        assertTrue(Game.lines().get(2).contains("You got 金幣"));
        logout(service);
    }

    @Test
    public void messagesBehindBecomeNotificationsThatOpenTheGame() throws Exception {
        ServiceController<SocketService> service = login("token-3");
        toBackground();

        push.push(0, List.of(entry(1001, "Bo", 9)));

        Game.until(() -> notifications().getActiveNotifications().length == 1);
        Notification notification = notifications().getActiveNotifications()[0].getNotification();
        assertEquals("Bo won 9", notification.extras.getString(Notification.EXTRA_TEXT));
        // The channel is named from word 90000040 in the current language.
        assertEquals("遊戲通知", notifications().getNotificationChannel("MyChannelId").getName().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CysaVioPlayerNativeActivity.class.getName(), open.getComponent().getClassName());
        // In the background nothing is sent to the game, and the message becomes only a
        // notification.
        assertTrue(Game.lines().isEmpty());

        // updateLanguage starts a new service intent, delivered here to the same service, and the
        // channel is renamed from the en file.
        UnityAdapter.updateLanguage("en", wordDir, activity);
        deliver(service);
        assertEquals("Game news", notifications().getNotificationChannel("MyChannelId").getName().toString());
        assertEquals("Table news", notifications().getNotificationChannel("MyChannelId").getDescription());
        logout(service);
    }

    @Test
    public void onlyANewTokenRestartsTheSocket() {
        ServiceController<SocketService> service = login("token-4");
        SocketIoHandler first = service.get().socketIoHandler;

        // The same token again leaves the handler object unchanged, while a different token
        // replaces it and disconnects the old one.
        UnityAdapter.loginSuccess("token-4", activity);
        deliver(service);
        assertEquals(first, service.get().socketIoHandler);

        UnityAdapter.loginSuccess("token-5", activity);
        deliver(service);
        Game.until(() -> push.tokens.contains("token-5"));
        assertFalse(first.socketIsConnect());
        assertEquals(List.of("token-4", "token-5"), push.tokens);
        logout(service);
    }

    @Test
    public void aTokenAfterAStartWithoutOneAuthenticates() {
        // The helper waits until the server has recorded the empty string as a token and one
        // client is connected.
        ServiceController<SocketService> service = login("");

        UnityAdapter.loginSuccess("token-8", activity);
        deliver(service);

        Game.until(() -> push.tokens.contains("token-8") && push.clients() == 1);
        logout(service);
    }

    @Test
    public void doCloseFromTheServerClosesTheSocket() {
        ServiceController<SocketService> service = login("token-6");

        // The close comes from the server side, and the client's socket must end up closed, which
        // shows as zero clients.
        push.doClose();

        Game.until(() -> push.clients() == 0);
        assertFalse(service.get().socketIoHandler.socketIsConnect());
    }

    @Test
    public void backSetRestartsTheServiceInTheForegroundWithTheStoredTitle() {
        UnityAdapter.init("zh", wordDir, "Poker", "keeps you posted", push.url(), activity);

        UnityAdapter.backSet(true, activity);

        Game.until(() -> true);
        assertNotNull(shadowOf(app).getNextStoppedService());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Intent start = shadowOf(app).getNextStartedService();
        SocketService service = Robolectric.buildService(SocketService.class, start).create().get();
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        // The foreground notification carries the title and text given to init, read back after
        // the restart.
        assertEquals("Poker", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("keeps you posted", foreground.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void withoutPermissionNothingStartsButTheValuesAreKept() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(UnityAdapter.hasNotifyPermission(activity));

        UnityAdapter.init("zh", wordDir, "Poker", "keeps you posted", push.url(), activity);
        UnityAdapter.loginSuccess("token-7", activity);
        UnityAdapter.updateLanguage("en", wordDir, activity);
        Game.until(() -> true);

        assertNull(shadowOf(app).getNextStartedService());
        // Even though no service ran, the token and language are kept in the MyPreferences file.
        assertEquals("token-7", activity.getSharedPreferences("MyPreferences", 0).getString("token", ""));
        assertEquals("en", activity.getSharedPreferences("MyPreferences", 0).getString("language", ""));
        UnityAdapter.requestPermissions(activity);
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void notificationSettingsOpenForThisApp() {
        UnityAdapter.openNotificationSettings(activity);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(app.getPackageName(), intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }
}
