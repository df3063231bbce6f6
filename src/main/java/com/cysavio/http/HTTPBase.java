/*
 * Base for one-shot HTTP tasks run as a Runnable: setParams fills url, uri, params and callback,
 * run calls the subclass's action, and clear drops them afterwards. Subclasses open a connection
 * with openConnection and turn the reply into JSON with getFromInputStream. That method reads the
 * whole body, decrypts it with HTTPAlgorithmUtil and parses it into an MJsonObject.
 */
package com.cysavio.http;

import com.cysavio.json.MJsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class HTTPBase implements Runnable {
    protected String url;
    protected String uri;
    protected MJsonObject params;
    protected HTTPSyncResponse fn;

    public void setParams(String url, String uri, MJsonObject json, HTTPSyncResponse fn) {
        this.url = url;
        this.uri = uri;
        params = json;
        this.fn = fn;
    }

    public void clear() {
        url = null;
        uri = null;
        params = null;
        fn = null;
    }

    /**
     * Returns null on any exception, such as a malformed URL. Output is enabled only for POST, and
     * the connect timeout is 10 seconds.
     */
    public HttpURLConnection openConnection(String sUrl, boolean isPost) {
        URL url = null;
        HttpURLConnection conn = null;
        try {
            url = new URL(sUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(isPost);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setConnectTimeout(1000 * 10);
            conn.setRequestMethod(isPost ? "POST" : "GET");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return conn;
    }

    /**
     * Returns null if decryption yields null or anything throws. The reader uses the platform
     * default charset, since none is given.
     */
    public MJsonObject getFromInputStream(InputStream in) {
        try {
            // 获取信息
            StringBuffer sb = new StringBuffer();

            InputStreamReader isr = new InputStreamReader(in);

            BufferedReader br = new BufferedReader(isr);

            // 缓存
            char[] array = new char[1024];
            int len = 0;
            // Reads 1024-char chunks until read returns -1, appending only the len chars actually
            // filled.
            do {
                len = br.read(array);
                if (len == -1) {
                    break;
                }
                sb.append(array, 0, len);
            } while (len != -1);

            br.close();

            String decrypted = HTTPAlgorithmUtil.decrypt(sb.toString());
            if (decrypted == null) {
                return null;
            }
            return new MJsonObject(decrypted);


        } catch (Exception e) {
            e.printStackTrace();
            // A failed read leaves the stream open, so it is closed here.
            try {
                in.close();
            } catch (Exception closeError) {
            }
        }
        return null;
    }

    public abstract void action();

    @Override
    public void run() {
        action();
    }
}
