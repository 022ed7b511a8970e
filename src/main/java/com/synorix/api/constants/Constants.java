/*
 * Builds the auth service's endpoint URLs from a production flag, a domain and two host-selection
 * flags, and holds fixed app and path values. Each URL getter in OAuth appends one path constant
 * to rawDomainUrl. That method either uses the domain as the host itself or puts it into one of
 * four host templates, chosen by isProd and useAppspot. The service-login, SSO-setup and authorize
 * getters always pass useAppspot as false.
 */
package com.synorix.api.constants;

public final class Constants {

    public static String getAppId(boolean isProd) {
        return isProd ? "YOUR_PROD_APP_ID" : "YOUR_STAGING_APP_ID";
    }

    public static String getAuthDomain(boolean isProd) {
        return isProd ? "fullcreative" : "anywhere";
    }


    public static final class OAuth {

        public final static String FULLAUTH_OAUTH2_TOKEN =
                "/o/oauth2/v1/token";
        public final static String FULLAUTH_REVOKE_TOKEN =
                "/o/oauth2/revoke";
        public final static String FULLAUTH_REVOKE_TOKEN_V1 =
                "/o/oauth2/v1/token/revoke";
        public final static String FULLAUTH_SERVICELOGIN_PATH =
                "/o/serviceLogin";
        public final static String FULLAUTH_OAUTH2_AUTH =
                "/o/oauth2/auth";

        /**
         * getSSOSetupUrl leaves both %s slots unfilled, so callers must format the returned URL
         * themselves with two values in order.
         */
        public final static String FULLAUTH_SSO_SETUP_PATH =
                "/o/sso/%s?continue=%s";
        public final static String TOKEN_INFO_PATH =
                "/o/oauth2/v1/tokeninfo";

        /**
         * This overload always passes rawUrl as false, so the domain always goes through a host
         * template.
         */
        public static String getTokenUrl(boolean isProd, String domain, boolean useAppspot) {
            return getTokenUrl(isProd, domain, false, useAppspot);
        }

        public static String getTokenUrl(boolean isProd, String domain, boolean rawUrl, boolean useAppspot) {
            return rawDomainUrl(isProd, domain, rawUrl, useAppspot) + FULLAUTH_OAUTH2_TOKEN;
        }

        public static String getServiceLoginUrl(boolean isProd, String domain, boolean rawUrl) {
            return rawDomainUrl(isProd, domain, rawUrl, false) + FULLAUTH_SERVICELOGIN_PATH;
        }

        @Deprecated
        public static String getRevokeTokenUrl(boolean isProd, String domain, boolean rawUrl, boolean useAppspot) {
            return rawDomainUrl(isProd, domain, rawUrl, useAppspot) + FULLAUTH_REVOKE_TOKEN;
        }

        public static String getRevokeTokenV1Url(boolean isProd, String domain, boolean rawUrl, boolean useAppspot) {
            return rawDomainUrl(isProd, domain, rawUrl, useAppspot) + FULLAUTH_REVOKE_TOKEN_V1;
        }

        public static String getSSOSetupUrl(boolean isProd, String domain, boolean rawUrl) {
            return rawDomainUrl(isProd, domain, rawUrl, false) + FULLAUTH_SSO_SETUP_PATH;
        }

        public static String getAuthorizeUrl(boolean isProd, String domain, boolean rawUrl) {
            return rawDomainUrl(isProd, domain, rawUrl, false) + FULLAUTH_OAUTH2_AUTH;
        }

        public static String getTokenInfoUrl(boolean isProd, String domain, boolean rawUrl, boolean useAppspot) {
            return rawDomainUrl(isProd, domain, rawUrl, useAppspot) + TOKEN_INFO_PATH;
        }

        public static String rawDomainUrl(boolean isProd, String domain, boolean useRawUrl, boolean useAppspot) {
            return useRawUrl ? String.format("https://%s", domain) : String.format(rawDomainTemplateUrl(isProd, useAppspot), domain);
        }

        /**
         * Each template has exactly one %s slot for the domain, and the appspot hosts join it with
         * "-dot-".
         */
        private static String rawDomainTemplateUrl(boolean isProd, boolean useAppspot) {
            if (useAppspot) {
                return isProd ?
                        "https://%s-dot-full-auth.appspot.com"
                        : "https://%s-dot-stag-awauth.appspot.com";
            } else {
                return isProd ?
                        "https://%s.synorix.com"
                        : "https://%s.staging.anywhereauth.com";
            }
        }
    }

    public static final class Identity {
        public static final String GET_USER_INFO = "/o/v1/user/me";
    }


}
