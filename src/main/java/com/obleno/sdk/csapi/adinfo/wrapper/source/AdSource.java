/*
 * Declares a final class with no fields or methods.
 */
package com.obleno.sdk.csapi.adinfo.wrapper.source;

public final class AdSource {
}
