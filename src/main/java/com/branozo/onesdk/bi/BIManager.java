package com.branozo.onesdk.bi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the game's BI records. A record is one JSON object: its event, its own fields, the values
 * kept with setStringForKey and the settings from init. Each is posted on a worker thread to
 * httpsUrl + biPath; when that can't be reached, to each ipUrls address (comma-separated, same
 * biPath) in turn. With no URL the record is only logged. Any setting may be null.
 */
public class BIManager {
    private static final String TAG = "BIManager";
    private static final String GOOGLE_ID_KEY = "onesdk.google.id";
    private static final int TIMEOUT_MILLISECONDS = 5000;

    private static BIManager _instance;

    // One thread, so records are posted in the order they were made.
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private final Map<String, String> _values = new LinkedHashMap<String, String>();

    private String _packageName;
    private String _token;
    private String _platform;
    private String _region;
    private String _httpsUrl;
    private String _ipUrls;
    private String _biPath;
    private String _ssoGameToken;
    private boolean _strictPrivacy = false;
    private int _version;
    private String _googleAdid;
    private long _sessionStart = 0L;

    public static synchronized BIManager getInstance() {
        if (_instance == null) {
            _instance = new BIManager();
        }
        return _instance;
    }

    /**
     * May run before the full init (from a worker thread); it changes no setting and no kept value.
     */
    public synchronized void init(Context context) {
        _packageName = context.getPackageName();
    }

    /**
     * Each call replaces every setting; values kept so far stay. strictPrivacyMode "1" keeps the
     * advertising id out of the records.
     */
    public synchronized void init(Context context, String token, String platform, String region, String httpsUrl,
                                  String ipUrls, String biPath, String ssoGameToken, String strictPrivacyMode, int version) {
        init(context);
        _token = token;
        _platform = platform;
        _region = region;
        _httpsUrl = httpsUrl;
        _ipUrls = ipUrls;
        _biPath = biPath;
        _ssoGameToken = ssoGameToken;
        _strictPrivacy = "1".equals(strictPrivacyMode);
        _version = version;
    }

    /**
     * The value goes with every later record under its key; null drops it.
     */
    public synchronized void setStringForKey(String key, String value) {
        _values.put(key, value);
    }

    public synchronized void setGoogleAdid(String id) {
        _googleAdid = id;
    }

    /**
     * A start opens the session. An end closes the open one and sends its length in milliseconds;
     * with no open session, as after an earlier end, nothing is sent.
     */
    public synchronized void recordSessionLog(boolean start) {
        long now = System.currentTimeMillis();
        if (start) {
            _sessionStart = now;
            record("session_start", null);
        } else if (_sessionStart > 0) {
            long length = now - _sessionStart;
            _sessionStart = 0L;
            record("session_end", null, "length", length);
        }
    }

    public void recordAdjustInitLog(String category, String value) {
        record("adjust_init", null, "category", category, "value", value);
    }

    public void recordRegisterServiceTimeLog(String category, String value) {
        record("register_service_time", null, "category", category, "value", value);
    }

    public void recordUserIdInstallLog(String uid) {
        record("user_install", null, "userid", uid);
    }

    public void recordPurchaseLog(JSONObject json) {
        record("purchase", json);
    }

    /**
     * The event is the one json carries.
     */
    public void recordLog(JSONObject json) {
        record(null, json);
    }

    /**
     * fields and pairs (name, value, ...) are the record's own fields. A null value leaves its field out.
     */
    private synchronized void record(String event, JSONObject fields, Object... pairs) {
        JSONObject record = new JSONObject();
        try {
            record.put("event", event);
            if (fields != null) {
                Iterator<String> keys = fields.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    record.put(key, fields.get(key));
                }
            }
            for (int i = 0; i < pairs.length; i += 2) {
                record.put((String) pairs[i], pairs[i + 1]);
            }
            for (Map.Entry<String, String> value : _values.entrySet()) {
                if (!_strictPrivacy || !GOOGLE_ID_KEY.equals(value.getKey())) {
                    record.put(value.getKey(), value.getValue());
                }
            }
            record.put("google_adid", _strictPrivacy ? null : _googleAdid);
            record.put("token", _token);
            record.put("platform", _platform);
            record.put("region", _region);
            record.put("sso_game_token", _ssoGameToken);
            record.put("package", _packageName);
            record.put("version", _version);
            record.put("time", System.currentTimeMillis());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(record.toString());
    }

    /**
     * The addresses are taken now, so a later init doesn't redirect records already made.
     */
    private void send(final String body) {
        final List<String> urls = new ArrayList<String>();
        String path = (_biPath == null) ? "" : _biPath;
        if (!TextUtils.isEmpty(_httpsUrl)) {
            urls.add(_httpsUrl + path);
        }
        if (!TextUtils.isEmpty(_ipUrls)) {
            for (String ipUrl : _ipUrls.split(",")) {
                urls.add(ipUrl + path);
            }
        }
        if (urls.isEmpty()) {
            Log.i(TAG, "no BI url, record not sent: " + body);
            return;
        }
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                for (String url : urls) {
                    if (post(url, body)) {
                        return;
                    }
                }
                Log.w(TAG, "no BI url reached, record lost: " + body);
            }
        });
    }

    /**
     * False when url can't be reached. Any answer counts as reached.
     */
    private static boolean post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            Log.d(TAG, url + " answered " + connection.getResponseCode());
            return true;
        } catch (IOException e) {
            Log.w(TAG, url + " can't be reached: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
