package com.beltatro.university.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conserva il token push del dispositivo: il token nuovo resta in attesa finché il server non ne
 * conferma la ricezione, poi diventa quello noto.
 */
public class TokenKeeper {

    private static final String PREFS = "TokenKeeper";
    private static final String TOKEN = "token";
    private static final String NEW_TOKEN = "new_token";
    private static final String BACKUP_TOKEN = "backup_token";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getOldToken(Context context) {
        return prefs(context).getString(TOKEN, null);
    }

    public static void setNewToken(Context context, String token) {
        SharedPreferences p = prefs(context);
        p.edit().putString(BACKUP_TOKEN, p.getString(TOKEN, null)).putString(NEW_TOKEN, token).apply();
    }

    public static void removeBackupToken(Context context) {
        prefs(context).edit().remove(BACKUP_TOKEN).apply();
    }

    /** Il token da inviare è quello in attesa, o altrimenti quello già confermato. */
    public static void addTokenInfoParameters(Context context, JSONObject json) throws JSONException {
        SharedPreferences p = prefs(context);
        json.put("token", p.getString(NEW_TOKEN, p.getString(TOKEN, null)));
        json.put("old_token", p.getString(BACKUP_TOKEN, null));
        json.put("platform", "android");
    }

    public static void confirmNewToken(Context context) {
        SharedPreferences p = prefs(context);
        String token = p.getString(NEW_TOKEN, null);
        if (token != null) p.edit().putString(TOKEN, token).remove(NEW_TOKEN).apply();
    }
}
