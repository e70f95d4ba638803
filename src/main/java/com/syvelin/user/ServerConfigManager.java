/*
 * Rewrites relative request paths into full URLs by matching "METHOD path" strings against host
 * rules fetched from a remote config endpoint. Each rewriteUrl call on a relative path first runs
 * loadServers. loadServers fetches the rules again once enough time has passed, saves them in
 * SharedPreferences, and rebuilds the in-memory pattern map when they changed or the map is empty.
 * getRealUrl then puts the host of a matching pattern, or the default host, in front of the path.
 * Absolute http and https URLs are returned unchanged.
 */
package com.syvelin.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.meldevik.log.DmGlobalDefinitions;
import com.meldevik.log.DmLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConfigManager {

    /**
     * Maps compiled Pattern keys to host prefixes and is guarded by synchronizing on the map
     * itself. HashMap order is unspecified, so when several patterns match, which host is used is
     * not fixed.
     */
    private Map serverRegexpMap = new HashMap();
    private Context context;
    private SharedPreferences pref;

    private static final boolean TEST_MODE = false;

    /**
     * Six hours, or 21,600,000 ms: the wait before fetching again after a successful load.
     */
    private static final long REQ_SERVERS_INTERVAL = 6 * 60 * 60 * 1000;
    /**
     * Three minutes, or 180,000 ms: the shorter retry wait after a failed or empty load.
     */
    private static final long REQ_SERVERS_FAIL_INTERVAL = 3 * 60 * 1000;

    /**
     * getContext() must return a non-null context, since it is used at once; the rules are kept in
     * the __config_servers preferences file.
     */
    public ServerConfigManager() {
        context = DmGlobalStates.getContext();
        pref = context.getSharedPreferences("__config_servers", Context.MODE_PRIVATE);
    }

    private void loadServers() {
        boolean changed = false;

        long lastTime = pref.getLong("last_req_time", 0);
        boolean lastSucc = pref.getBoolean("last_req_succ", false);
        int version = pref.getInt("last_req_version", 0);
        long interval = System.currentTimeMillis() - lastTime;
        // With no stored time, lastTime is 0, so the interval exceeds both limits and the first
        // call always fetches. After a success at time T, no request is made until more than six
        // hours later; after a failure, more than three minutes later.
        if ((!lastSucc && interval > REQ_SERVERS_FAIL_INTERVAL) || (lastSucc && interval > REQ_SERVERS_INTERVAL)) {
            SharedPreferences.Editor edit = pref.edit();
            boolean succ = true;

            HttpClient httpClient = DmHttp.getHttpClient();
            try {
                // The last stored version, 0 at first, is sent as the v query parameter.
                HttpResponse response = httpClient.execute(new HttpGet(getConfigHostUrl() + "?v=" + version));
                if (response == null) {
                    throw new IOException("no response");
                }
                StatusLine statusLine = response.getStatusLine();
                // Consuming the entity releases the connection before the failure is thrown.
                if (statusLine == null || statusLine.getStatusCode() != HttpStatus.SC_OK) {
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }
                    throw new IOException("status " + statusLine);
                }
                String result = EntityUtils.toString(response.getEntity());
                if (!TextUtils.isEmpty(result)) {
                    DmLog.d("http", "loadFromRemote:" + result);
                    JSONObject json = new JSONObject(result);
                    // version is removed so that every key left is a regex and every value a host
                    // when the map is rebuilt.
                    if (json.has("version")) {
                        version = json.getInt("version");
                        json.remove("version");
                    }
                    edit.putString("servers", json.toString());
                    edit.putInt("last_req_version", version);
                    changed = true;
                } else {
                    // An empty body counts as a failure, which switches to the short retry wait,
                    // while the previously saved servers string is kept.
                    succ = false;
                }
                edit.putLong("last_req_time", System.currentTimeMillis());
                edit.putBoolean("last_req_succ", succ);
                edit.commit();
            } catch (Exception e) {
                DmLog.e("http", e.getMessage());
            }
        }

        // The map is rebuilt when new rules arrived or when it was never filled, which is how
        // rules saved by an earlier process get loaded.
        if (changed || serverRegexpMap.isEmpty()) {
            synchronized (serverRegexpMap) {
                String json = pref.getString("servers", "");
                if (!TextUtils.isEmpty(json)) {
                    // The map is cleared only after a non-empty string is read, so a missing
                    // preference leaves the current rules in place.
                    serverRegexpMap.clear();
                    try {
                        JSONObject servers = new JSONObject(json);
                        Iterator keys = servers.keys();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            String value = servers.getString(key);
                            Pattern p = Pattern.compile(key);
                            serverRegexpMap.put(p, value);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    private String getDefaultHostUrl() {
        if (DmGlobalDefinitions.DEBUG_MODE) {
            return "http://api.sharehub.example";
        } else {
            return "http://api.sharehub.example";
        }
    }

    private String getConfigHostUrl() {
        if (DmGlobalDefinitions.DEBUG_MODE) {
            return "https://api.sharehub.example/v2/user/servers";
        } else {
            return "https://api.sharehub.example/v2/user/servers";
        }
    }
    
    /**
     * The whole string "METHOD url" must match, with the method uppercased: a post to /v2/ads/list
     * is tested as "POST /v2/ads/list", and the mapped host is put in front of url. With
     * ignoreDefault true and no match, the result is null.
     */
    private String getRealUrl(String method, String url, boolean ignoreDefault) {
        synchronized(serverRegexpMap) {
            Iterator iterator = serverRegexpMap.entrySet().iterator();
            String request = method.toUpperCase() + " " + url;
            DmLog.d(DmHttp.TAG, "getRealUrl, url=" + request);
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                Pattern pattern = (Pattern) entry.getKey();
                Matcher matcher = pattern.matcher(request);
                if (matcher.matches()) {
                    DmLog.d(DmHttp.TAG, "match: pattern=" + pattern.pattern());
                    DmLog.d(DmHttp.TAG, "new url=" + (String) entry.getValue() + url);
                    return (String) entry.getValue() + url;
                }
            }
            if (!ignoreDefault) {
                return getDefaultHostUrl() + url;
            } else {
                return null;
            }
        }
    }
    
    /**
     * Same as the three-argument form with ignoreDefault false.
     */
    public String rewriteUrl(String method, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            loadServers();
            return getRealUrl(method, url, false);
        }
        return url;
    }
    
    public String rewriteUrl(String method, String url, boolean ignoreDefault) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            loadServers();
            return getRealUrl(method, url, ignoreDefault);
        }
        return url;
    }

    /**
     * Replaces the map with a fixed set of patterns and hosts in place of the fetched rules.
     */
    private void loadServersForTest() {
        serverRegexpMap.clear();

        // stat, wifi
        serverRegexpMap.put(Pattern.compile("POST\\s\\/v2\\/(stat)|(wifi).*"), "http://api.sharehub.example");
        // feeds, images
        serverRegexpMap.put(Pattern.compile("(GET|POST)\\s\\/v(2|5)\\/(feeds|images).*"), "http://203.0.113.10");
        serverRegexpMap.put(Pattern.compile("POST\\s\\/wf.*"), "http://203.0.113.20");
        serverRegexpMap.put(Pattern.compile("POST\\s\\/user\\/transfer.*"), "https://api.sharehub.example");
        serverRegexpMap.put(Pattern.compile("POST\\s\\/user\\/startManager.*"), "https://api.sharehub.example");
        serverRegexpMap.put(Pattern.compile("POST\\s\\/user\\/(runLog|ual).*"), "https://api.sharehub.example");
        serverRegexpMap.put(Pattern.compile("POST\\s\\/v2\\/ads.*"), "http://api.sharehub.example");
        serverRegexpMap.put(Pattern.compile("(GET|POST)\\s\\/v2\\/(game|plugin).*"), "http://api.sharehub.example");
        serverRegexpMap.put(Pattern.compile("POST\\s\\/v2\\/dealMessage.*"), "http://api.sharehub.example");
        serverRegexpMap.put(Pattern.compile("POST\\s\\/v2\\/user\\/bind.*"), "http://api.sharehub.example");
    }
}
