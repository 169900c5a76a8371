/* Stand-in for the Umeng share SDK: its logging switch. */
package com.umeng.socialize.utils;

public class Log {
    public static boolean LOG = false;
}
