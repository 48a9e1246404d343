// Replacement of Twitter's API (api.twitter.com), the outside service the app signs in to and
// tweets through with twitter4j, served by OutsideHosts: OAuth 1.0a (request token, the page where
// the user allows the app, access token) and status updates, for the app's consumer key
// (R.string.twitter_consumer_key and twitter_secret_key). Tokens are issued and checked here, and
// requests' HMAC-SHA1 signatures verified; what is tweeted is kept in memory while it runs.
package com.dorvira.server;

import com.dorvira.server.OutsideHosts.Request;
import com.dorvira.server.OutsideHosts.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers the OAuth 1.0a and status-update requests that OutsideHosts routes to it. A signed POST
 * to request_token stores a RequestToken. The allow page binds that token to an account and a
 * verifier and redirects to the callback. access_token swaps it for an AccessToken, and
 * update.json or post() records a Status under that access token. Accounts, tokens and statuses
 * live in the instance built last, which the static statuses() and isAccessToken() read through
 * sCurrent.
 */
public class TwitterApi implements OutsideHosts.Service {
    static final String CONSUMER_KEY = OutsideHosts.appString("twitter_consumer_key");
    static final String CONSUMER_SECRET = OutsideHosts.appString("twitter_secret_key");
    /** Who is signed in to Twitter in the browser when no one is named. */
    static final String DEFAULT_SCREEN_NAME = "dorvira_fan";

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The running replacement; a new server starts with no tokens and no tweets. */
    private static volatile TwitterApi sCurrent;

    private final Map<String, Account> mAccounts = new LinkedHashMap<String, Account>();
    private final Map<String, RequestToken> mRequestTokens = new ConcurrentHashMap<String, RequestToken>();
    private final Map<String, AccessToken> mAccessTokens = new ConcurrentHashMap<String, AccessToken>();
    private final List<Status> mStatuses = Collections.synchronizedList(new ArrayList<Status>());
    private final AtomicLong mNextStatusId = new AtomicLong(1100000000000000000L);

    static class Account {
        final long id;
        final String screenName;
        final Date createdAt = new Date();

        Account(long id, String screenName) {
            this.id = id;
            this.screenName = screenName;
        }
    }

    static class RequestToken {
        final String token = random(20);
        final String secret = random(20);
        final String callback;
        /** Set once the user allows the app. */
        volatile String verifier;
        volatile Account account;

        RequestToken(String callback) {
            this.callback = callback;
        }
    }

    static class AccessToken {
        final Account account;
        final String token;
        final String secret = random(20);

        AccessToken(Account account) {
            this.account = account;
            this.token = account.id + "-" + random(20);
        }
    }

    static class Status {
        final long id;
        final String text;
        final Account account;
        final Date createdAt = new Date();

        Status(long id, String text, Account account) {
            this.id = id;
            this.text = text;
            this.account = account;
        }
    }

    TwitterApi() {
        sCurrent = this;
    }

    /** The texts tweeted so far, oldest first. */
    public static List<String> statuses() {
        List<String> texts = new ArrayList<String>();
        if (sCurrent != null) {
            synchronized (sCurrent.mStatuses) {
                for (Status status : sCurrent.mStatuses) {
                    texts.add(status.text);
                }
            }
        }
        return texts;
    }

    /** Whether the token is an access token this replacement issued. */
    public static boolean isAccessToken(String token) {
        return sCurrent != null && token != null && sCurrent.mAccessTokens.containsKey(token);
    }

    @Override
    public Response handle(Request r) throws Exception {
        String path = r.path;
        if (r.method.equals("POST") && path.equals("/oauth/request_token")) {
            return requestToken(r);
        }
        // The page where the signed-in user allows the app. The app opens its authentication URL,
        // which it sets to /oauth/request_token: that one is served too, on GET.
        if ((r.method.equals("GET") || r.method.equals("POST"))
                && (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize"))
                || r.method.equals("GET") && path.equals("/oauth/request_token")) {
            return allow(r);
        }
        if (r.method.equals("POST") && path.equals("/oauth/access_token")) {
            return accessToken(r);
        }
        if (r.method.equals("POST") && path.equals("/1.1/statuses/update.json")) {
            return update(r);
        }
        return apiError(404, 34, "Sorry, that page does not exist.");
    }

    private Response requestToken(Request r) throws Exception {
        Map<String, String> oauth = oauth(r);
        if (oauth == null || !verified(r, oauth, "")) {
            return unauthorized();
        }
        String callback = oauthParam(r, oauth, "oauth_callback");
        if (callback == null || callback.isEmpty()) {
            return apiError(401, 417, "Desktop applications only support the oauth_callback value 'oob'");
        }
        RequestToken token = new RequestToken(callback);
        mRequestTokens.put(token.token, token);
        return form(200, "oauth_token", token.token, "oauth_token_secret", token.secret,
                "oauth_callback_confirmed", "true");
    }

    /**
     * The user signed in to Twitter in the browser (screen_name, if given) allows the app: the
     * browser is sent back to the app's callback with the token and a verifier.
     */
    private Response allow(Request r) throws Exception {
        RequestToken token = r.queryParam("oauth_token") == null ? null : mRequestTokens.get(r.queryParam("oauth_token"));
        if (token == null) {
            return new Response(400, "text/html; charset=utf-8",
                    "<html><body><p>This page is no longer valid: the request token is missing or was used.</p></body></html>"
                            .getBytes(StandardCharsets.UTF_8));
        }
        String screenName = r.queryParam("screen_name") != null ? r.queryParam("screen_name") : DEFAULT_SCREEN_NAME;
        synchronized (mAccounts) {
            Account account = mAccounts.get(screenName);
            if (account == null) {
                account = new Account(2000 + mAccounts.size(), screenName);
                mAccounts.put(screenName, account);
            }
            token.account = account;
        }
        token.verifier = random(16);
        String location = token.callback + (token.callback.contains("?") ? "&" : "?")
                + "oauth_token=" + encode(token.token) + "&oauth_verifier=" + encode(token.verifier);
        // Unlike Twitter, which shows a sign-in and authorize page first, this stub allows the app
        // at once and redirects to the callback with no step by the user.
        return new Response(302, "text/html; charset=utf-8",
                ("<html><body><a href=\"" + location + "\">Back to the app</a></body></html>").getBytes(StandardCharsets.UTF_8))
                .header("Location", location);
    }

    private Response accessToken(Request r) throws Exception {
        Map<String, String> oauth = oauth(r);
        RequestToken token = oauth == null || oauth.get("oauth_token") == null ? null : mRequestTokens.get(oauth.get("oauth_token"));
        if (token == null || !verified(r, oauth, token.secret)) {
            return unauthorized();
        }
        String verifier = oauthParam(r, oauth, "oauth_verifier");
        if (token.verifier == null || !token.verifier.equals(verifier)) {
            return new Response(401, "text/plain; charset=utf-8", "Error processing your OAuth request: Invalid oauth_verifier parameter"
                    .getBytes(StandardCharsets.UTF_8));
        }
        mRequestTokens.remove(token.token);
        AccessToken access = new AccessToken(token.account);
        mAccessTokens.put(access.token, access);
        return form(200, "oauth_token", access.token, "oauth_token_secret", access.secret,
                "user_id", String.valueOf(access.account.id), "screen_name", access.account.screenName);
    }

    private Response update(Request r) throws Exception {
        Map<String, String> oauth = oauth(r);
        AccessToken token = oauth == null || oauth.get("oauth_token") == null ? null : mAccessTokens.get(oauth.get("oauth_token"));
        if (token == null) {
            return apiError(401, 89, "Invalid or expired token.");
        }
        if (!verified(r, oauth, token.secret)) {
            return apiError(401, 32, "Could not authenticate you.");
        }
        return status(token, first(r.form(), "status"));
    }

    /**
     * A status that a server the user gave their tokens to posts as them (in process); answers
     * as update.json does.
     */
    static Response post(String token, String secret, String text) throws Exception {
        AccessToken access = sCurrent == null || token == null ? null : sCurrent.mAccessTokens.get(token);
        if (access == null || !access.secret.equals(secret)) {
            return apiError(401, 89, "Invalid or expired token.");
        }
        return sCurrent.status(access, text);
    }

    private Response status(AccessToken token, String text) throws Exception {
        if (text == null || text.isEmpty()) {
            return apiError(403, 170, "Missing required parameter: status.");
        }
        // Twitter counts weighted length, with CJK characters counting double and links counting
        // as a fixed length, but this stub counts plain code points, so the two can disagree on
        // which texts fit.
        if (text.codePointCount(0, text.length()) > 280) {
            return apiError(403, 186, "Tweet needs to be a bit shorter.");
        }
        Status status;
        synchronized (mStatuses) {
            for (Status earlier : mStatuses) {
                if (earlier.account == token.account && earlier.text.equals(text)) {
                    return apiError(403, 187, "Status is a duplicate.");
                }
            }
            status = new Status(mNextStatusId.getAndIncrement(), text, token.account);
            mStatuses.add(status);
        }
        JSONObject user = new JSONObject()
                .put("id", status.account.id)
                .put("id_str", String.valueOf(status.account.id))
                .put("name", status.account.screenName)
                .put("screen_name", status.account.screenName)
                .put("created_at", twitterDate(status.account.createdAt));
        // The entities arrays stay empty here even when the text holds hashtags, links or
        // mentions, which Twitter would list.
        JSONObject json = new JSONObject()
                .put("id", status.id)
                .put("id_str", String.valueOf(status.id))
                .put("text", status.text)
                .put("created_at", twitterDate(status.createdAt))
                .put("truncated", false)
                .put("user", user)
                .put("entities", new JSONObject().put("hashtags", new JSONArray()).put("urls", new JSONArray())
                        .put("user_mentions", new JSONArray()));
        return new Response(200, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The request's OAuth parameters (from its Authorization header), or null unless it names
     * the app's consumer key.
     */
    private static Map<String, String> oauth(Request r) throws Exception {
        String header = r.header("Authorization");
        if (header == null || !header.startsWith("OAuth ")) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        Matcher matcher = OAUTH_PARAM.matcher(header.substring(6));
        while (matcher.find()) {
            params.put(matcher.group(1), decode(matcher.group(2)));
        }
        return CONSUMER_KEY.equals(params.get("oauth_consumer_key")) ? params : null;
    }

    /**
     * Whether the request's HMAC-SHA1 signature is the one the app's consumer secret and the
     * token's secret give (RFC 5849 3.4).
     */
    private static boolean verified(Request r, Map<String, String> oauth, String tokenSecret) throws Exception {
        if (!"HMAC-SHA1".equals(oauth.get("oauth_signature_method")) || oauth.get("oauth_signature") == null) {
            return false;
        }
        // oauth_timestamp enters the base string only as a signed value: unlike Twitter, which
        // rejects requests whose timestamp is too far from its clock, this stub never checks its
        // age.
        List<String> pairs = new ArrayList<String>();
        for (Map.Entry<String, String> param : oauth.entrySet()) {
            if (!param.getKey().equals("oauth_signature") && !param.getKey().equals("realm")) {
                pairs.add(encode(param.getKey()) + "=" + encode(param.getValue()));
            }
        }
        Map<String, List<String>> params = new LinkedHashMap<String, List<String>>(r.query);
        for (Map.Entry<String, List<String>> field : r.form().entrySet()) {
            List<String> values = new ArrayList<String>(field.getValue());
            if (params.containsKey(field.getKey())) {
                values.addAll(params.get(field.getKey()));
            }
            params.put(field.getKey(), values);
        }
        for (Map.Entry<String, List<String>> param : params.entrySet()) {
            for (String value : param.getValue()) {
                pairs.add(encode(param.getKey()) + "=" + encode(value));
            }
        }
        Collections.sort(pairs);
        String base = r.method + "&" + encode("https://" + r.host + r.path) + "&" + encode(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(CONSUMER_SECRET) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] expected = mac.doFinal(base.getBytes(StandardCharsets.UTF_8));
        byte[] given;
        try {
            given = Base64.getDecoder().decode(oauth.get("oauth_signature"));
        } catch (IllegalArgumentException e) {
            return false;
        }
        return MessageDigest.isEqual(expected, given);
    }

    /** An OAuth parameter, from the Authorization header or else the form body (twitter4j sends oauth_callback there). */
    private static String oauthParam(Request r, Map<String, String> oauth, String name) throws Exception {
        return oauth.get(name) != null ? oauth.get(name) : first(r.form(), name);
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Response unauthorized() {
        return new Response(401, "text/plain; charset=utf-8", "Could not authenticate you.".getBytes(StandardCharsets.UTF_8));
    }

    private static Response apiError(int status, int code, String message) throws Exception {
        JSONObject json = new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message)));
        return new Response(status, "application/json;charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Response form(int status, String... pairs) {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(encode(pairs[i])).append('=').append(encode(pairs[i + 1]));
        }
        return new Response(status, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String twitterDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    private static String random(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        StringBuilder text = new StringBuilder();
        for (byte b : random) {
            text.append(String.format("%02x", b & 0xff));
        }
        return text.toString();
    }

    /** Percent-encoding as OAuth 1.0a signs it (RFC 3986 unreserved characters kept). */
    static String encode(String value) {
        StringBuilder encoded = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-' || c == '.' || c == '_' || c == '~') {
                encoded.append(c);
            } else {
                encoded.append(String.format("%%%02X", b & 0xff));
            }
        }
        return encoded.toString();
    }

    private static String decode(String value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '%' && i + 2 < value.length()) {
                bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
