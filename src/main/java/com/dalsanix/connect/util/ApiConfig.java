/*
 * Holds the app's server endpoints and service settings as static values, fixed once when the
 * class is first loaded. getAppMode picks the server mode. The static block then takes the base
 * and socket URLs from system properties, with a default for each mode. Each API endpoint is built
 * by appending a path to that base URL. Distributed Source and Firebase settings sit alongside as
 * plain values, and some of them can also be overridden by system properties.
 */
package com.dalsanix.connect.util;

public class ApiConfig {

    public static final String DEVICE_TYPE = "android";
    /**
     * Static initializers run in textual order, so this is set before the static block reads it.
     * The declaration must stay above the block.
     */
    public static final ServerMode APP_MODE = getAppMode();

    public static final String GOOGLE_AUTH_SCOPE = "oauth2:profile email";
    public static final String GOOGLE_AUTH_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    public static final String STAGING_TOKEN_URL = "https://staging.app.example/api/client/v1/room/token/mobile";

    /**
     * This field is public and non-final, but the endpoints below copy it once in the static
     * block. Assigning a new value later does not change any of them.
     */
    public static String CONNECT_BASE_URL;
    public static String WEB_SOCKET_CONNECTION_URL;

    /**
     * These blank finals are each assigned exactly once in the static block. The compiler rejects
     * the class if any of them is left unassigned or assigned twice.
     */
    public static final String GENERATE_TOKEN_URL;
    public static final String GENERATE_ROOM_NAME_URL;
    public static final String SOCKET_SUBSCRIBE_URL;
    public static final String RTM_SUBSCRIBE;

    public static final String CALL_ROUT_API;
    public static final String LOGIN_API;
    public static final String ME_API_URL;
    public static final String CLAIMED_ROOMS_URL;
    public static final String UPDATE_PWD_API;
    public static final String CARBON_FOOTPRINT_URL;
    public static final String TOKEN_URL;
    public static final String CALL_RATING;
    public static final String CALL_FEEDBACK;
    public static final String FIREBASE_SERVER_API;
    public static final String SIGN_UP_API;
    public static final String DEVICE_REG_API;
    public static final String CREATE_ROOM_URL;


    //Distributed Source
    public static String DS_TYPE = "YOUR_DS_TYPE_ID";
    public static String DS_SOURCE = "VideoApp - Android";
    public static String DS_DEPARTMENT = "YOUR_DS_DEPARTMENT";
    public static String DS_DEPARTMENT_ID = "YOUR_DS_DEPARTMENT_ID";
    public static String DS_BRAND_ID = "YOUR_DS_BRAND_ID";
    /**
     * When the system property is set, it replaces the whole default URL, including its query
     * string.
     */
    public static final String DS_FEEDBACK_API = System.getProperty("connect.feedbackUrl", "https://my.distributedsource.com/createTask?apikey=YOUR_DS_API_KEY");

    public static String WENT_WRONG = "Something went wrong";

    //Firebase
    public static final String FIREBASE_TOKEN_TYPE = "firebase";
    public static final String FIREBASE_WEB_API_KEY = "YOUR_FIREBASE_SERVER_KEY";
    public static final String FIREBASE_SEND_API = System.getProperty("connect.pushUrl", "https://fcm.googleapis.com/fcm/send");
    /**
     * The push server key is not built into the app; it is read from the connect.pushServerKey
     * setting, and is empty when none is given.
     */
    public static final String FIREBASE_SERVER_KEY = System.getProperty("connect.pushServerKey", "");

    public enum ServerMode {
        STAGING, LIVE;
    }

    static {
        // Either default can be overridden by a system property, so one build can be pointed at
        // another server. The property must be set before this class is first used, because the
        // block runs only once.
        if (APP_MODE == ServerMode.LIVE) {
            CONNECT_BASE_URL = System.getProperty("connect.baseUrl", "https://app.example/");
            WEB_SOCKET_CONNECTION_URL = System.getProperty("connect.socketUrl", "wss://rtm.example/connection?apiKey=YOUR_RTM_API_KEY");
        } else {
            CONNECT_BASE_URL = System.getProperty("connect.baseUrl", "https://staging.app.example/");
            WEB_SOCKET_CONNECTION_URL = System.getProperty("connect.socketUrl", "wss://staging-rtm.example/connection?apiKey=YOUR_STAGING_RTM_API_KEY");
        }

        // Endpoints depend on the base URL chosen above
        GENERATE_TOKEN_URL = CONNECT_BASE_URL + "api/client/v1/room/token/mobile";
        GENERATE_ROOM_NAME_URL = CONNECT_BASE_URL + "getRoomName";
        SOCKET_SUBSCRIBE_URL = CONNECT_BASE_URL + "subscribeChatChannel";
        RTM_SUBSCRIBE = CONNECT_BASE_URL + "api/client/v1/rtm/subscribe";

        CALL_ROUT_API = CONNECT_BASE_URL + "user/call/route";
        LOGIN_API = CONNECT_BASE_URL + "api/v2/mobile/login";
        ME_API_URL = CONNECT_BASE_URL + "api/client/v1/user";
        CLAIMED_ROOMS_URL = CONNECT_BASE_URL + "api/client/v1/claim/room";
        UPDATE_PWD_API = CONNECT_BASE_URL + "api/v2/user/password";
        CARBON_FOOTPRINT_URL = CONNECT_BASE_URL + "api/v2/stats";
        // This resolves to the same URL as GENERATE_TOKEN_URL, since both append the same path to
        // the same base.
        TOKEN_URL = CONNECT_BASE_URL + "api/client/v1/room/token/mobile";
        CALL_RATING = CONNECT_BASE_URL + "api/v2/user/rating";
        CALL_FEEDBACK = CONNECT_BASE_URL + "api/v2/user/feedback";
        FIREBASE_SERVER_API = CONNECT_BASE_URL + "api/v2/user/firebase";
        SIGN_UP_API = CONNECT_BASE_URL + "api/client/v1/signup/mobile";
        DEVICE_REG_API = CONNECT_BASE_URL + "api/v2/device";
        CREATE_ROOM_URL = CONNECT_BASE_URL + "api/client/v1/room/mobile";
    }

    /**
     * Always returns LIVE, so the static block takes the live branch. It is read only once, during
     * class initialization.
     */
    public static ServerMode getAppMode() {
        return ServerMode.LIVE;
    }

}
