/*
 * Sends encrypted JSON requests asynchronously through a single shared OkHttpClient and hands each
 * decrypted reply to an HTTPSyncResponse. sendPost and sendGet add plat_id "1" to the caller's
 * object and pick the platform URL for "plat_url" or the pay URL for any other name. Callbacks run
 * on OkHttp's worker threads, not on the caller's thread.
 */
package com.cysavio.http;

import com.cysavio.config.AppConfig;
import com.cysavio.json.MJsonObject;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HTTPTools {
    private static ExecutorService service = Executors.newCachedThreadPool();
    private static OkHttpClient okHttpClient;

    static {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Automatic redirect following is switched off in OkHttp, so redirects reach
        // RedirectInterceptor instead.
        builder.addInterceptor(new RedirectInterceptor());
        builder.followRedirects(false);
        builder.followSslRedirects(false);

        okHttpClient = builder.build();
    }

    public static void sendPost(String urlName, String uri, MJsonObject json, HTTPSyncResponse fn) {
        json.put("plat_id","1");
        send(true, urlName.equals("plat_url") ? AppConfig.getPlatUrl() : AppConfig.getPayUrl(), uri, json, fn);
    }

    public static void sendGet(String urlName, String uri, MJsonObject json, HTTPSyncResponse fn) {
        json.put("plat_id","1");
        send(false, urlName.equals("plat_url") ? AppConfig.getPlatUrl() : AppConfig.getPayUrl(), uri, json, fn);
    }

    /**
     * For GET, the encrypted json is sent as the raw query string, as HTTPGet does. For POST,
     * channel fields are added and the encrypted text is sent as the body.
     */
    public static void send(boolean isPost, String url, String uri, MJsonObject json, final HTTPSyncResponse fn) {


        Request.Builder builder = new Request.Builder();
        builder.url(url + "/" + uri);

        // The body is labelled text/x-markdown whatever it contains.
        MediaType MARKDOWN = MediaType.parse("text/x-markdown; charset=utf-8");

        // 发送数据
        if (isPost){
            // Only POST adds the channel, code and version fields, again to the caller's object.
            json.put("t_channel",AppConfig.channel);
            json.put("t_code",AppConfig.code);
            json.put("t_version",AppConfig.version);
            builder.post(RequestBody.create(MARKDOWN, HTTPAlgorithmUtil.encrypt(json.toString())));
        } else {
            // Replaces the URL set above, so a GET goes to url/uri?ENCRYPTED with the whole
            // encrypted JSON as the query.
            builder.url(url + "/" + uri + "?" + HTTPAlgorithmUtil.encrypt(json.toString()));
        }
        Request request = builder.build();

        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fn.action(null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String text = response.body().string();
                    MJsonObject json = getFromString(text);
                    fn.action(json);
                }else {
                    response.close();
                    fn.action(null);
                }
            }
        });
    }

    /**
     * Returns null when decryption returns null or throws, so callers see a failed request and an
     * undecryptable reply the same way.
     */
    public static MJsonObject getFromString(String text) {
        try {
            String decrypted = HTTPAlgorithmUtil.decrypt(text);
            if (decrypted == null) {
                return null;
            }
            return new MJsonObject(decrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
