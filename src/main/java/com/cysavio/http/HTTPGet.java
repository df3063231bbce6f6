/*
 * Sends params as a GET whose query string is the whole encrypted JSON, then passes the decrypted
 * reply, or null on an IOException, to the callback before clearing its fields.
 */
package com.cysavio.http;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HTTPGet extends HTTPBase {
    @Override
    public void action() {
        try {
            String para = HTTPAlgorithmUtil.encrypt(params.toString());

            HttpURLConnection conn = openConnection(url + "/" + uri + "?" + para, false);
            if (conn == null) {
                throw new IOException("can't open " + url);
            }
            conn.setRequestProperty("who", "android");
            conn.connect();
            params = getFromInputStream(conn.getInputStream());
            fn.action(params);
        } catch (IOException e) {
            e.printStackTrace();
            fn.action(null);
        }
        clear();
    }
}
