/*
 * Sends params as a POST whose body is the encrypted JSON, written as UTF-8. The writer is closed
 * before the response is read, so the body is complete first. The callback gets the decrypted
 * reply, or null on an IOException.
 */
package com.cysavio.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;

public class HTTPPost extends HTTPBase {

    @Override
    public void action() {
        try {
            HttpURLConnection conn = openConnection(url + "/" + uri, true);
            if (conn == null) {
                throw new IOException("can't open " + url);
            }
            conn.setRequestProperty("who", "android");
            conn.connect();

            OutputStream out = conn.getOutputStream();
            OutputStreamWriter ow = new OutputStreamWriter(out, "UTF-8");
            ow.write(HTTPAlgorithmUtil.encrypt(params.toString()));
            ow.close();

            params = getFromInputStream(conn.getInputStream());
            fn.action(params);
        } catch (IOException e) {
            e.printStackTrace();
            fn.action(null);
        }

        // 清空参数
        clear();
    }
}
