/*
 * Map describing a successful request under the loader's key names: its duration, the task's
 * response count, its data length and its request URL.
 */
package com.obleno.sdk.csapi.request;

import java.util.HashMap;

final class AdRequestSuccessParams extends HashMap<String, Object> {
    AdRequestSuccessParams(AdRequestTask task) {
        put(task.loader.durationKey, task.loader.duration);
        put(task.loader.adsReceivedKey, task.responses.size());
        put(task.loader.dataLengthKey, task.loader.dataLength);
        put(task.loader.requestUrlKey, task.loader.requestUrl);
    }
}
