/*
 * Static holder for a channel string, a version code and a build class name.
 */
package com.galtenor.kxqp.info;

public class GameUtilConfig {

    private static String channel = "";
    private static int versionCode;
    /**
     * 构建类的全限定名
     */
    public static String gameUtilBuildClass = "com.galtenor.kxqp.GameUtilBuild";
}
