/*
 * Returns OAuth access tokens from a pluggable TokenCacher and calls the auth service only on a
 * cache miss. Token-info lookups are keyed by a hash of the access token, and server tokens by a
 * hash of the sorted scope set. Both lookups go through getTokenFromCache, which evicts a cached
 * token that is expired or within 30 seconds of expiry. Fetched tokens are stored with a TTL taken
 * from their expires-in value.
 */
package com.synorix.api.helper;

import com.synorix.api.model.oauth.OauthAccessToken;
import com.synorix.api.service.FullAuthOauthService;
import com.synorix.api.service.ServiceAccountCredentials;
import com.synorix.api.utils.Preconditions;
import com.synorix.api.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessTokenCacheHelper {

    private final static Logger log = LoggerFactory.getLogger(AccessTokenCacheHelper.class);

    // cached tokens expiring within this many seconds are treated as expired
    private final static int ACCESS_TOKEN_EXPIRY_WINDOW_SECONDS = 30;

    private final TokenCacher cacher;
    private final FullAuthOauthService service;


    public AccessTokenCacheHelper(FullAuthOauthService service, TokenCacher cacher) {
        this.cacher = cacher;
        this.service = service;
        Preconditions.check(service == null, "invalid auth service");
        Preconditions.check(cacher == null, "invalid cacher");
    }


    public AccessTokenCacheHelper(boolean isProd, TokenCacher cacher) {
        this(defaultService(isProd), cacher);
    }

    public static FullAuthOauthService defaultService(boolean isProd) {
        return FullAuthOauthService.builder(isProd).useAppspot(true).build();
    }

    /**
     * The key is the first 16 characters of Utils.md5Hash over the prefixed token, so the raw
     * token is not used as the key. Null input gives null.
     */
    public static String generateAccessTokenCacheKey(String accessToken) {
        return accessToken == null ? null : Utils.md5Hash("_authCache:token:" + accessToken).substring(0, 16);
    }

    private OauthAccessToken generateServerAccessToken(ServiceAccountCredentials credentials, Collection<String> scopes) throws IOException {
        // Builds a JWT string from the credentials for the requested scopes, then exchanges it
        // with the service for a token.
        return service.requestAccessTokenWithJWT(credentials.jwtString(scopes));
    }

    /**
     * The scopes are copied and sorted before joining, so {"b","a"} and {"a","b"} both hash
     * "_authCache:server:a,b" and share one key. Null or empty scopes give null.
     */
    public static String generateServerTokenCacheKey(Collection<String> scopes) {
        if (scopes == null || scopes.isEmpty()) return null;

        List<String> sortedScopes = new ArrayList<>(scopes);
        Collections.sort(sortedScopes);

        return Utils.md5Hash("_authCache:server:" + Utils.join(sortedScopes, ",")).substring(0, 16);
    }

    /**
     * The cast assumes the cacher holds only OauthAccessToken values under these keys. An entry
     * where isExpired(30) is true is removed and returned as null, so the caller fetches a new
     * token.
     */
    private OauthAccessToken getTokenFromCache(String key) {
        if (key == null) throw new NullPointerException("invalid cache key");

        OauthAccessToken accessToken = (OauthAccessToken) cacher.get(key);

        if (accessToken != null && accessToken.isExpired(ACCESS_TOKEN_EXPIRY_WINDOW_SECONDS)) {
            cacher.remove(key);
            accessToken = null;
        }

        return accessToken;
    }

    /**
     * Evicts the cached server token for a scope set, and does nothing when the scopes are null or
     * empty.
     */
    private void removeTokenCache(Collection<String> scopes) {
        String cacheKey = generateServerTokenCacheKey(scopes);
        if (cacheKey != null) cacher.remove(cacheKey);
    }

    public OauthAccessToken getAccessTokenInfo(String accessToken) {

        // A blank token returns null without touching the cache or the service.
        if (Utils.isBlank(accessToken)) return null;

        String key = generateAccessTokenCacheKey(accessToken);
        OauthAccessToken cached = getTokenFromCache(key);

        if (null != cached) return cached;

        OauthAccessToken token = service.getTokenInfo(accessToken);

        if(token!=null){
            // The TTL is capped at one hour: a token with expiresIn 7200 is cached for 3600
            // seconds, and one with 1800 for 1800 seconds.
            int ttl = (int) Math.min(token.getExpiresIn() ,3600L);
            cacher.put(key , token ,ttl);
        }

        return token;
    }

    public OauthAccessToken getServerAccessToken(ServiceAccountCredentials credentials, Collection<String> scopes) throws IOException {
        Preconditions.check(credentials == null, "invalid credentials ");
        Preconditions.check(Utils.isNullOrEmpty(scopes), "invalid scopes");

        // If null or empty scopes got past the checks above, this key would be null and
        // getTokenFromCache would throw NullPointerException.
        String key = generateServerTokenCacheKey(scopes);
        OauthAccessToken cached = getTokenFromCache(key);

        if (null != cached) return cached;

        OauthAccessToken accessToken = generateServerAccessToken(credentials, scopes);

        if (accessToken != null)
            cacher.put(key, accessToken, (int) accessToken.getExpiresIn());

        return accessToken;
    }

}
