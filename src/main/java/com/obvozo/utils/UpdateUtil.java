/*
 * Offers a static checkUpdate entry point that can be called without an instance.
 */
package com.obvozo.utils;

public class UpdateUtil {
    public static void checkUpdate(){
    }
}
