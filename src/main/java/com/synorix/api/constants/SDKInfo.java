/*
 * Builds a user-agent string from the runtime environment and from the SDK version read out of a
 * classpath properties file. getUserAgent joins getCurrentEnv and getSdkInfo with ";".
 */
package com.synorix.api.constants;

import java.io.InputStream;
import java.util.Properties;

public class SDKInfo {

    /**
     * A missing file, a missing "version" key and a read error all yield "unknown".
     */
    private static String getVersionInfo(){
        try (InputStream is = Constants.class.getClassLoader().getResourceAsStream("version.properties")) {
            Properties prop = new Properties();
            if (null != is) prop.load(is);
            return prop.getProperty("version", "unknown");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "unknown";
    }

    /**
     * Checks three system properties in order and returns the first non-empty one with ";"
     * appended, or "" if none is set.
     */
    private static String getCurrentEnv() {
        try {
            String v;
            v = System.getProperty("com.google.appengine.application.id");
            if (null != v && !v.isEmpty()) {
                return String.format("AppEngine - %s;", v);
            }

            v = System.getProperty("http.agent");
            if (null != v && !v.isEmpty()) {
                return v + ";";
            }

            v = System.getProperty("user-agent");
            if (null != v && !v.isEmpty()) {
                return v + ";";
            }
        } catch (Exception ignored) { }

        return "";
    }

    public static String getSdkInfo() {
        return String.format("Auth-Java-Client/%s;", getVersionInfo());
    }

    public static String getUserAgent() {
        // getCurrentEnv already ends with ";", so http.agent "X" gives
        // "X;;Auth-Java-Client/<version>;", and with no environment the result starts with ";".
        return getCurrentEnv() + ";" + getSdkInfo();
    }
}
