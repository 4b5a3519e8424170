package com.velledex.cache;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.account.Account2;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

/**
 * Callbacks that share an instance_uid describe the same transaction.
 */
public interface TransferRecorder {

    /** Reports on bytes read for a given transaction **/
    public abstract void onBytesTransferred(long instance_uid, int bytes, int wasteBytes,
            long start);

    /** Reports on a response for a given transaction. */
    public abstract void onResponse(long instance_uid, HttpResponse resp);

    /** Reports on response headers read for a given transaction. */
    public abstract void onResponseEnd(long instance_uid, HttpResponse resp);

    /** Reports on a request for a given transaction. */
    public abstract void onOpenCacheMobilized(long instance_uid, String reqType,
            String method, String url, String answer, HttpRequest req,
            ConnectionType connType);

    /** Report on a cache status (hit or miss) for a given transaction. */
    public abstract void onFlagChanged(long instance_uid, boolean fromCache);
    
    /** Records request statistics for a given account. **/
    public abstract void onOpenCacheMobilizedAccount(Account2 merge, boolean ssl,
            boolean control, long inst, String method, String url,
            String metrics, String location, HttpRequest res,
            ConnectionType connType);

    /** Records the bytes transferred in and out. */
    public abstract void onTransferComplete(ProxyContext ctx, long bytesIn,
            long bytesOut, boolean intermediate, boolean secure, boolean compressed);

}
