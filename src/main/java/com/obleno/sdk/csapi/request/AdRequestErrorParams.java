/*
 * Map describing a request that selected no ad: its duration, a fixed error text and the request
 * URL, stored under the loader's key names.
 */
package com.obleno.sdk.csapi.request;

import java.util.HashMap;

final class AdRequestErrorParams extends HashMap<String, Object> {
    AdRequestErrorParams(AdRequestTask task) {
        put(task.loader.durationKey, task.loader.duration);
        put(task.loader.errorKey, "no ad could be selected");
        put(task.loader.requestUrlKey, task.loader.requestUrl);
    }
}
