/*
 * Loads the translation table for the app's language and answers string lookups from it. init
 * picks a language key once, saves it under "key.lang" through SPUtil, and passes it to setLang.
 * setLang parses lang_<key>.txt into jsLang, and the static getString methods read from jsLang.
 * Both readers prefer a copy in filesDir/lang over the bundled raw resource, so a file placed
 * there overrides the packaged one.
 */
package com.jalradex.netlib;

import android.text.TextUtils;

import com.jalradex.netlib.R;
import com.jalradex.netlib.utils.Res;
import com.jalradex.netlib.utils.SPUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccelLang {
    /**
     * An eagerly created singleton; jsLang stays null until setLang parses a table.
     */
    private static AccelLang instance = new AccelLang();
    private JSONObject jsLang;

    public static AccelLang getInstance() {
        return instance;
    }

    public JSONObject getJsLang() {
        return jsLang;
    }

    public void init() {
        // Detection runs only when no language is saved, so a saved choice is never replaced here.
        if (TextUtils.isEmpty(SPUtil.getString("key.lang"))) {
            String country = AccelInit.getContext().getResources().getConfiguration().locale.getCountry();
            try {
                String data = getConfigTxt();
                // An empty or unreadable config returns before setLang, leaving jsLang null and
                // nothing saved, so detection runs again on the next init.
                if (TextUtils.isEmpty(data)) return;
                JSONArray jsonArray = new JSONArray(data);
                // The first match wins, and the match is a substring test. For example, country
                // "TW" matches an entry whose includes is "HK,TW", and that entry's langkey is
                // saved.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String includes = jsonObject.getString("includes");
                    // A locale with no region gives "", which every entry would include.
                    if (!country.isEmpty() && includes.indexOf(country) > -1) {
                        SPUtil.putString("key.lang", jsonObject.getString("langkey"));
                        break;
                    }
                }
                // When no entry matched, or the config had no entries, "US" is saved as the
                // default.
                if (TextUtils.isEmpty(SPUtil.getString("key.lang"))) {
                    SPUtil.putString("key.lang", "US");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        setLang(SPUtil.getString("key.lang"), null);
    }

    /**
     * The callback gets true only after jsLang is replaced. It gets false for empty text or
     * invalid JSON, and in both of those cases jsLang keeps its previous table.
     */
    public void setLang(String lang, InitLangInterface initLangInterface) {
        // The key is lower-cased, so "US" reads lang_us.txt.
        String data = getLangTxt(lang.toLowerCase());

        if (TextUtils.isEmpty(data)) {
            if (initLangInterface != null) {
                initLangInterface.setLangResult(false);
            }
            return;
        }

        try {
            jsLang = new JSONObject(data);
            if (initLangInterface != null) {
                initLangInterface.setLangResult(true);
            }
        } catch (JSONException e) {
            if (initLangInterface != null) {
                initLangInterface.setLangResult(false);
            }
            e.printStackTrace();
        }
    }

    public interface InitLangInterface {
        void setLangResult(boolean result);
    }

    /**
     * Returns the whole text with a newline after each line, or "" if any step throws. The
     * fallback resource id comes from Res.langResId.
     */
    public String getLangTxt(String lang) {
        String res = "";
        try {
            File file = new File(AccelInit.getContext().getFilesDir() + "/lang/lang_" + lang + ".txt");
            if (file.exists()) {
                FileInputStream fis = new
                        FileInputStream(file);
                InputStreamReader inputStreamReader = new
                        InputStreamReader(fis);
                BufferedReader bufferedReader = new
                        BufferedReader(inputStreamReader);
                String str = null;
                while ((str = bufferedReader.readLine()) != null) {
                    res = res + str + "\n";
                }
                fis.close();
            } else {
                InputStream inputStream = AccelInit.getContext().getResources().openRawResource(Res.langResId(lang));
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    res += line + "\n";
                }
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return res;
    }

    /**
     * Reads langconfig.txt the same way, with R.raw.langconfig as the bundled copy.
     */
    public String getConfigTxt() {
        String res = "";
        try {
            File file = new File(AccelInit.getContext().getFilesDir() + "/lang/langconfig.txt");
            if (file.exists()) {
                FileInputStream fis = new
                        FileInputStream(file);
                InputStreamReader inputStreamReader = new
                        InputStreamReader(fis);
                BufferedReader bufferedReader = new
                        BufferedReader(inputStreamReader);
                String str = null;
                while ((str = bufferedReader.readLine()) != null) {
                    res = res + str + "\n";
                }
                bufferedReader.close();
                inputStreamReader.close();
                fis.close();
            } else {
                InputStream inputStream = AccelInit.getContext().getResources().openRawResource(R.raw.langconfig);
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

                String line = null;
                while ((line = bufferedReader.readLine()) != null) {
                    res += line + "\n";
                }
                bufferedReader.close();
                inputStreamReader.close();
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        return res;
    }

    public static String getString(String key) {
        // The one-argument form falls back to "".
        return getString(key, "");
    }

    /**
     * Returns defaults when no table is loaded, and also when the key is missing, because that
     * JSONException is caught.
     */
    public static String getString(String key, String defaults) {
        String result = defaults;
        if (getInstance().getJsLang() != null) {
            try {
                result = getInstance().getJsLang().getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
