/*
 * Walks the SDK through one session as the game would, with the test platform and push servers
 * running. It sends sInit and then visitorLogin through SDKManager, and waits for each reply
 * before the next step. It then sets up UnityAdapter with a word file and the push server, starts
 * the SocketService that the app asked for, pushes one message and waits for OnMessage. Last, it
 * opens a prompt through ToastUtils and presses its OK button. Every line that reached the game is
 * printed at the end.
 */
package com.cysavio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.cysavio.Game;
import com.cysavio.core.SDKManager;
import com.cysavio.notify.SocketService;
import com.cysavio.notify.UnityAdapter;
import com.cysavio.proxy.CysaVioPlayerNativeActivity;
import com.cysavio.stubs.PlatformServer;
import com.cysavio.stubs.PushServer;
import com.cysavio.system.ResUtils;
import com.cysavio.toast.ToastUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Plays the host: Android launches the game's activity and runs the services it starts, the
 * stand-in servers answer, and the game makes its calls. Each line that reaches the game is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front, so code that checks the notification permission at runtime finds it
        // held.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The device's media engine: any sound plays for one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        PlatformServer platform = new PlatformServer();
        PushServer push = new PushServer();
        // setupActivity runs the activity up to resumed, so the battery receiver and signal
        // listener are already registered.
        CysaVioPlayerNativeActivity activity = Robolectric.setupActivity(CysaVioPlayerNativeActivity.class);
        // The platform receives this value as the deviceId in the requests that carry device
        // details.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");

        // AppConfig builds its addresses from this domain: the platform URL becomes the domain
        // plus /plat, and the pay URL the domain plus /pay.
        SDKManager.onClinetEvent("{\"uri\":\"sInit\",\"domain\":\"" + platform.domain()
                + "\",\"channel\":\"example\",\"code\":\"1\",\"version\":\"1.0\",\"debug\":1}");
        // await idles the main looper and polls for up to ten seconds, so sInitCall confirms that
        // init finished before login starts.
        Game.await("ZSDKCallbackObject.OnSDKMessage {\"uri\":\"sInitCall\"");
        SDKManager.onClinetEvent("{\"uri\":\"visitorLogin\"}");
        Game.await("ZSDKCallbackObject.OnSDKMessage {\"uri\":\"sLoginCall\"");

        File words = Files.createTempDirectory("words").toFile();
        // Each line holds a word id and its text; entry 1001 has one placeholder {0}, which
        // matches the single param in the push below.
        Files.write(new File(words, "en.txt").toPath(), "90000040 Game news\n1001 {0} joined your table\n".getBytes("UTF-8"));
        // The language "en" and this dir name the file just written, under the
        // <dir>/<language>.txt naming that LanguageManager uses.
        UnityAdapter.init("en", words.getPath(), "Card game", "Keeps you posted", push.url(), activity);
        UnityAdapter.loginSuccess("example-token", activity);
        Game.until(() -> true);
        // Robolectric only records service starts. The test therefore builds SocketService from
        // the recorded intent and runs onCreate and onStartCommand itself, with flags 0 and
        // startId 1.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(SocketService.class, start).create().startCommand(0, 1);
        // Waits until the server holds the login token and exactly one connected client, so the
        // push below has a receiver.
        Game.until(() -> push.tokens.contains("example-token") && push.clients() == 1);
        push.push(0, List.of(Map.of("wordId", 1001, "params", List.of("Ann"), "time", System.currentTimeMillis())));
        Game.await("ZSDKCallbackObject.OnMessage ");

        ToastUtils.toast("select", "Welcome back", () -> System.out.println("prompt: OK pressed"));
        Dialog prompt = ShadowDialog.getLatestDialog();
        // getResourseId looks the view up by name in the app's own package.
        TextView content = prompt.findViewById(ResUtils.getResourseId(activity, "id", "zk_prompt_content_a"));
        System.out.println("prompt shown: " + content.getText());
        prompt.findViewById(ResUtils.getResourseId(activity, "id", "zk_prompt_btn_ok_a")).performClick();

        System.out.println("What reached the game:");
        // Each line is a ShadowLog entry tagged "Unity", in the form "object.method text", oldest
        // first.
        Game.lines().forEach(line -> System.out.println("  " + line));
        platform.stop();
        push.stop();
    }
}
