/*
 * Holds the key-value details logged after a DFP request succeeds. It is built only on the success
 * path, where responses is non-null, so its size can be read for the ads-received count.
 */
package com.obleno.sdk.csapi.request;

import java.util.HashMap;

final class DfpSuccessParams extends HashMap<String,Object> {
    final DfpRequestTask task;
    DfpSuccessParams(DfpRequestTask task){
        super();
        this.task = task;
        put(task.loader.durationKey,task.loader.duration);
        put(task.loader.adsReceivedKey,task.responses.size());
        put(task.loader.dataLengthKey,task.loader.dataLength);
        put(task.loader.requestUrlKey,task.loader.requestUrl);
    }
}
