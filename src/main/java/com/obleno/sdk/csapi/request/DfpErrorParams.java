/*
 * Holds the key-value details logged when a DFP request fails: the loader's last duration, a fixed
 * error text and the request URL.
 */
package com.obleno.sdk.csapi.request;

import java.util.HashMap;

final class DfpErrorParams extends HashMap<String,Object> {
    final DfpRequestTask task;
    DfpErrorParams(DfpRequestTask task){
        super();
        this.task = task;
        put(task.loader.durationKey,task.loader.duration);
        put(task.loader.errorKey,"no ad could be selected");
        put(task.loader.requestUrlKey,task.loader.requestUrl);
    }
}
