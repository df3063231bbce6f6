package com.cysavio.http;

import com.cysavio.json.MJsonObject;

/**
 * Receives the decrypted reply of one request, or null when there is none.
 */
public interface HTTPSyncResponse {
    void action(MJsonObject json);
}
