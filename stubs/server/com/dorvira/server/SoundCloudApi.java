// Replacement of SoundCloud (soundcloud.com's connect page and api.soundcloud.com), the outside
// service the app imports beats from, served by OutsideHosts: the connect page where the user
// allows the app (answered as a signed-in user allowing it), the OAuth2 code-for-token exchange,
// the signed-in user, their tracks and the downloads of those that allow it, from the "soundcloud"
// data set of the catalogue. Codes and tokens are issued and checked here.
package com.dorvira.server;

import com.dorvira.server.OutsideHosts.Request;
import com.dorvira.server.OutsideHosts.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SoundCloudApi implements OutsideHosts.Service {
    static final String CLIENT_ID = OutsideHosts.appString("soundcloud_client_id");
    private static final String API = "https://api.soundcloud.com";

    private final JSONObject mAccount;
    private final Set<String> mCodes = ConcurrentHashMap.newKeySet();
    private final Set<String> mTokens = ConcurrentHashMap.newKeySet();

    SoundCloudApi(JSONObject account) {
        mAccount = account;
    }

    @Override
    public Response handle(Request r) throws Exception {
        if (r.host.equals("soundcloud.com") && r.path.equals("/connect")) {
            if (!CLIENT_ID.equals(r.queryParam("client_id")) || !"code".equals(r.queryParam("response_type"))) {
                return Response.text(400, "Unknown application");
            }
            // The connect page answers at once with a redirect carrying a fresh code, with no
            // sign-in or consent step as on SoundCloud, and it uses redirect_uri as given instead
            // of checking it against the application's registered one.
            String code = UUID.randomUUID().toString();
            mCodes.add(code);
            return new Response(302, null, new byte[0]).header("Location", r.queryParam("redirect_uri") + "?code=" + code);
        }
        if (r.method.equals("POST") && r.path.equals("/oauth2/token")) {
            Map<String, List<String>> form = r.form();
            if (!CLIENT_ID.equals(first(form, "client_id")) || !"authorization_code".equals(first(form, "grant_type"))
                    || !mCodes.remove(first(form, "code"))) {
                return json(401, new JSONObject().put("error", "invalid_grant"));
            }
            String token = UUID.randomUUID().toString();
            mTokens.add(token);
            return json(200, new JSONObject().put("access_token", token).put("scope", "non-expiring"));
        }
        if (!mTokens.contains(String.valueOf(r.queryParam("oauth_token")))) {
            return json(401, new JSONObject().put("error", "invalid_token"));
        }
        if (r.path.equals("/me")) {
            // The id is always 1 in this stub, whereas SoundCloud gives the signed-in account's
            // own id.
            return json(200, new JSONObject().put("id", 1).put("username", mAccount.getString("username")));
        }
        if (r.path.equals("/me/tracks")) {
            JSONArray tracks = new JSONArray();
            JSONArray list = mAccount.getJSONArray("tracks");
            for (int i = 0; i < list.length(); i++) {
                JSONObject track = list.getJSONObject(i);
                tracks.put(new JSONObject()
                        .put("id", track.getLong("id"))
                        .put("title", track.getString("title"))
                        .put("original_format", track.getString("original_format"))
                        .put("state", track.getString("state"))
                        .put("artwork_url", Shapes.MEDIA + "/packs/1/icon.png")
                        .put("download_url", track.getBoolean("downloadable") ? API + "/tracks/" + track.getLong("id") + "/download" : ""));
            }
            return new Response(200, "application/json", tracks.toString().getBytes(StandardCharsets.UTF_8));
        }
        Matcher download = Pattern.compile("/tracks/(\\d+)/download").matcher(r.path);
        JSONArray list = mAccount.getJSONArray("tracks");
        for (int i = 0; download.matches() && i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(download.group(1)) && list.getJSONObject(i).getBoolean("downloadable")) {
                // Every downloadable track yields the same beat.m4a file whatever its
                // original_format, whereas SoundCloud serves that track's own uploaded file.
                return new Response(200, "audio/mp4", Files.readAllBytes(Paths.get(Media.FILES + "beat.m4a")));
            }
        }
        return Response.text(404, "Not found");
    }

    private static String first(Map<String, List<String>> form, String name) {
        List<String> values = form.get(name);
        return values == null ? null : values.get(0);
    }

    private static Response json(int status, JSONObject json) {
        return new Response(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
