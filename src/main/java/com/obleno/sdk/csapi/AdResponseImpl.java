package com.obleno.sdk.csapi;

import com.obleno.sdk.csapi.adinfo.vo.interactive.InteractiveInfo;

/**
 * An ad response that may carry interactive behaviour.
 */
public class AdResponseImpl extends AdResponse {
    /**
     * Null until assigned.
     */
    public InteractiveInfo interactiveInfo;
}
