/*
 * Holds a mutable debug flag and integer environment codes, with the selected environment fixed at
 * release.
 */
package cn.vellara.driverapp.common;

public class Constants {
    public static boolean isDebug = false;

    public final static int ENV_RELEASE = 0;
    public final static int ENV_DEV = 1;
    public final static int ENV_TEST = 2;
    public final static int ENV_PR = 3;

    public final static int env = ENV_RELEASE;
}
