package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The operator's catalogue, loaded from stubs/backend/catalogue.json (or the file named by the
 * system property backend.catalogue): hotspot locations, products, plans, broadband plans per
 * city, wallet plans, deals, coupons, banks, ticket subjects, control params and the app version.
 * Tests may change {@link #data} in memory.
 */
public final class Catalogue {
    public final JSONObject data;

    Catalogue(JSONObject data) {
        this.data = data;
    }

    static Catalogue load() throws IOException, JSONException {
        String path = System.getProperty("backend.catalogue", "stubs/backend/catalogue.json");
        return new Catalogue(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
    }

    JSONArray array(String key) throws JSONException {
        return data.getJSONArray(key);
    }

    JSONObject object(String key) throws JSONException {
        return data.getJSONObject(key);
    }

    /** The element of array {@code key} whose {@code field} equals {@code value}, or null. */
    JSONObject find(String key, String field, String value) throws JSONException {
        JSONArray items = data.getJSONArray(key);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(field).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** The location whose comma-separated bss_id list holds this BSSID, or null. */
    JSONObject locationForBssid(String bssid) throws JSONException {
        JSONArray locations = data.getJSONArray("locations");
        for (int i = 0; i < locations.length(); i++) {
            for (String id : locations.getJSONObject(i).getString("bss_id").split(",")) {
                if (!bssid.isEmpty() && id.trim().equalsIgnoreCase(bssid)) {
                    return locations.getJSONObject(i);
                }
            }
        }
        return null;
    }

    double taxRate() throws JSONException {
        return Double.parseDouble(data.getString("tax_rate"));
    }

    static String money(double amount) {
        return String.format(java.util.Locale.ENGLISH, "%.2f", amount);
    }
}
