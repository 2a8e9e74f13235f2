/*
 * Stand-in for the company's form server (not the real product): the data it keeps in memory,
 * seeded from stubs/server/seed.json, and the rules both the REST and the XML-RPC side answer from.
 */
package formserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {

    static final String[] RECORD_KEYS = {"id", "parent_record_id", "parent_page_id", "parent_element_id",
            "created_date", "created_by", "created_location", "modified_date", "modified_by", "modified_location",
            "javascript_state", "created_device_id", "modified_device_id", "server_modified_date"};
    static final int MAX_FAILED_LOGINS = 5;

    /** A refusal: the HTTP status and the JSON body the app reads (or an XML-RPC fault code). */
    static final class ApiError extends Exception {
        final int status;
        final JsonObject body;

        ApiError(int status, String key, String message) {
            super(message);
            this.status = status;
            body = new JsonObject();
            body.addProperty("error", status == 404 ? "not_found" : "invalid_request");
            body.addProperty(key, message);
        }
    }

    final JsonObject company;
    final List<JsonObject> users, userGroups, userPages, pageGroups, pages, optionLists, records, assignments;
    final Set<String> wipeDevices = new LinkedHashSet<>();
    final Map<String, Long> accessTokens = new HashMap<>();
    final Map<String, String> ssoTokens = new HashMap<>();
    final Map<String, byte[]> media = new HashMap<>();
    final Map<Long, Integer> failedLogins = new HashMap<>();
    final Map<Long, JsonObject> devices = new HashMap<>();
    final List<JsonElement> feedback = new ArrayList<>();
    final List<JsonElement> heartbeats = new ArrayList<>();
    private long nextId = 9000;

    Store(String seedJson) {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        company = seed.getAsJsonObject("company");
        users = list(seed, "users");
        userGroups = list(seed, "user_groups");
        userPages = list(seed, "user_pages");
        pageGroups = list(seed, "page_groups");
        pages = list(seed, "pages");
        optionLists = list(seed, "optionlists");
        records = list(seed, "records");
        assignments = list(seed, "record_assignments");
        if (seed.has("wipe_devices")) seed.getAsJsonArray("wipe_devices").forEach(d -> wipeDevices.add(d.getAsString()));
        if (seed.has("media")) seed.getAsJsonObject("media").entrySet().forEach(m -> media.put(m.getKey(), java.util.Base64.getDecoder().decode(m.getValue().getAsString())));
        for (JsonObject r : records) {
            for (String k : new String[]{"parent_record_id", "parent_page_id", "parent_element_id"})
                if (!r.has(k)) r.addProperty(k, 0);
            if (!r.has("server_modified_date")) r.add("server_modified_date", r.get("modified_date"));
            nextId = Math.max(nextId, r.get("id").getAsLong() + 1);
        }
    }

    private static List<JsonObject> list(JsonObject seed, String key) {
        List<JsonObject> out = new ArrayList<>();
        if (seed.has(key)) seed.getAsJsonArray(key).forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    synchronized long newId() {
        return nextId++;
    }

    // ---- dates ------------------------------------------------------------------------------

    static String serverDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    static Date parseServerDate(String s) {
        if (s == null || s.isEmpty()) return new Date(0);
        try {
            String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd"};
            for (String p : patterns) {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                f.setLenient(false);
                try {
                    return f.parse(s);
                } catch (java.text.ParseException ignored) {
                    // next pattern
                }
            }
        } catch (RuntimeException ignored) {
            // falls through
        }
        return new Date(0);
    }

    // ---- lookups ----------------------------------------------------------------------------

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    JsonObject user(String username) {
        for (JsonObject u : users)
            if (num(u, "is_group") == 0 && str(u, "username").equalsIgnoreCase(username.trim())) return u;
        return null;
    }

    JsonObject user(long id) {
        for (JsonObject u : users) if (num(u, "id") == id) return u;
        return null;
    }

    JsonObject page(long id) {
        for (JsonObject p : pages) if (num(p, "id") == id) return p;
        return null;
    }

    JsonObject page(String name) {
        for (JsonObject p : pages) if (str(p, "name").equals(name)) return p;
        return null;
    }

    JsonObject optionList(long id) {
        for (JsonObject o : optionLists) if (num(o, "id") == id) return o;
        return null;
    }

    JsonObject record(long id) {
        for (JsonObject r : records) if (num(r, "id") == id) return r;
        return null;
    }

    static List<JsonObject> elements(JsonObject page) {
        List<JsonObject> out = new ArrayList<>();
        page.getAsJsonArray("elements").forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    static JsonObject element(JsonObject page, long id) {
        for (JsonObject e : elements(page)) if (num(e, "id") == id) return e;
        return null;
    }

    static JsonObject element(JsonObject page, String name) {
        for (JsonObject e : elements(page)) if (str(e, "name").equals(name)) return e;
        return null;
    }

    List<JsonObject> recordsOf(long pageId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject r : records) if (num(r, "page_id") == pageId) out.add(r);
        return out;
    }

    /** The ids in a filter such as id((="5")|(="9")),label,... */
    static List<Long> filterIds(String fields) {
        List<Long> out = new ArrayList<>();
        if (fields == null) return out;
        int start = fields.indexOf("id(");
        if (start < 0) return out;
        int end = fields.indexOf("))", start);
        Matcher m = Pattern.compile("=\"(-?\\d+)\"").matcher(fields.substring(start, end < 0 ? fields.length() : end + 2));
        while (m.find()) out.add(Long.parseLong(m.group(1)));
        return out;
    }

    /** The value of name(="value") in a fields filter, or null. */
    static String filterValue(String fields, String name) {
        if (fields == null) return null;
        Matcher m = Pattern.compile("(?:^|,)" + Pattern.quote(name) + "\\(=\"([^\"]*)\"\\)").matcher(fields);
        return m.find() ? m.group(1) : null;
    }

    // ---- sign-in ----------------------------------------------------------------------------

    /** Checks a password grant; returns the user or throws the refusal the app maps to its codes. */
    synchronized JsonObject authenticate(String username, String password) throws ApiError {
        JsonObject u = username == null ? null : user(username);
        if (u == null || num(u, "is_active") == 0)
            throw new ApiError(400, "error_description", "Invalid username/password combination");
        long id = num(u, "id");
        if (u.has("locked") && u.get("locked").getAsBoolean())
            throw new ApiError(400, "error_description", "Account is locked");
        String ssoUser = password == null ? null : ssoTokens.get(password);
        if (ssoUser != null && ssoUser.equalsIgnoreCase(str(u, "username"))) return u;
        if (u.has("sso") && u.get("sso").getAsBoolean())
            throw new ApiError(400, "error_description", "SSO Authentication required");
        if (!str(u, "password").equals(password)) {
            int failures = failedLogins.merge(id, 1, Integer::sum);
            if (failures >= MAX_FAILED_LOGINS) u.addProperty("locked", true);
            throw new ApiError(400, "error_description", "Invalid username/password combination");
        }
        failedLogins.remove(id);
        return u;
    }

    synchronized String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(token, num(user, "id"));
        return token;
    }

    synchronized JsonObject userForToken(String authorization) throws ApiError {
        String token = authorization == null ? "" : authorization.replaceFirst("(?i)^Bearer\\s+", "").trim();
        Long id = accessTokens.get(token);
        if (id == null) throw new ApiError(401, "error_description", "The access token provided is invalid");
        return user(id);
    }

    synchronized String issueSsoToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        ssoTokens.put(token, str(user, "username"));
        return token;
    }

    /** A device flagged for remote wipe is refused with the code the app wipes on (-900). */
    synchronized void checkDevice(String deviceId) throws ApiError {
        if (deviceId != null && wipeDevices.contains(deviceId))
            throw new ApiError(403, "error_message", "This device is flagged for remote wipe. Contact your administrator. label: -900");
    }

    synchronized void confirmWipe(String deviceId) {
        wipeDevices.remove(deviceId);
    }

    // ---- what a user may see ----------------------------------------------------------------

    List<Long> groupsOf(long userId) {
        List<Long> out = new ArrayList<>();
        for (JsonObject g : userGroups) if (num(g, "user_id") == userId) out.add(num(g, "group_id"));
        return out;
    }

    /** Pages a user_pages row gives: its page_id is a page, or a page group (page_groups.group_id) and then its pages. */
    List<Long> pagesOf(JsonObject userPage) {
        long id = num(userPage, "page_id");
        List<Long> out = new ArrayList<>();
        if (page(id) != null) out.add(id);
        for (JsonObject pg : pageGroups) if (num(pg, "group_id") == id) out.add(num(pg, "page_id"));
        return out;
    }

    List<Long> directPages(long userId) {
        List<Long> out = new ArrayList<>();
        for (JsonObject up : userPages) if (num(up, "user_id") == userId && page(num(up, "page_id")) != null) out.add(num(up, "page_id"));
        return out;
    }

    /** Pages given to one of the user's user groups, or to the user through a page group. */
    List<Long> groupPages(long userId) {
        List<Long> groups = groupsOf(userId), out = new ArrayList<>();
        for (JsonObject up : userPages)
            if (groups.contains(num(up, "user_id")) || (num(up, "user_id") == userId && page(num(up, "page_id")) == null))
                for (long p : pagesOf(up)) if (!out.contains(p)) out.add(p);
        return out;
    }

    /** Pages a user's assigned pages reach through subform elements (data_size = sub page id). */
    List<Long> subPages(Set<Long> from) {
        List<Long> out = new ArrayList<>();
        List<Long> todo = new ArrayList<>(from);
        while (!todo.isEmpty()) {
            JsonObject p = page(todo.remove(0));
            if (p == null) continue;
            for (JsonObject e : elements(p)) {
                long sub = num(e, "data_type") == 18 ? num(e, "data_size") : 0;
                if (sub != 0 && !out.contains(sub) && !from.contains(sub)) {
                    out.add(sub);
                    todo.add(sub);
                }
            }
        }
        return out;
    }

    /** Forms named by the lookup (smart table search) elements of the given pages. */
    List<Long> lookupPages(Set<Long> from) {
        List<Long> out = new ArrayList<>();
        for (long id : from) {
            JsonObject p = page(id);
            if (p == null) continue;
            for (JsonObject e : elements(p)) {
                JsonObject target = str(e, "smart_tbl_search").isEmpty() ? null : page(str(e, "smart_tbl_search"));
                if (target != null && !out.contains(num(target, "id"))) out.add(num(target, "id"));
            }
        }
        return out;
    }

    Set<Long> visiblePages(long userId) {
        Set<Long> all = new LinkedHashSet<>(directPages(userId));
        all.addAll(groupPages(userId));
        all.addAll(subPages(all));
        all.addAll(lookupPages(all));
        return all;
    }

    List<Long> optionListsOf(Set<Long> pageIds) {
        List<Long> out = new ArrayList<>();
        for (long id : pageIds) {
            JsonObject p = page(id);
            if (p == null) continue;
            for (JsonObject e : elements(p)) {
                long ol = num(e, "optionlist_id");
                if (ol != 0 && !out.contains(ol)) out.add(ol);
            }
        }
        return out;
    }

    // ---- records ----------------------------------------------------------------------------

    /** A record as the feed/records endpoints send it: record keys, then element names. */
    static JsonObject feedRecord(JsonObject r) {
        JsonObject o = new JsonObject();
        for (String k : RECORD_KEYS) o.add(k, r.has(k) && !r.get(k).isJsonNull() ? r.get(k) : new JsonPrimitive(""));
        for (Map.Entry<String, JsonElement> f : r.getAsJsonObject("fields").entrySet()) {
            JsonElement v = f.getValue();
            if (v.isJsonNull() || (v.isJsonPrimitive() && v.getAsJsonPrimitive().isString() && v.getAsString().isEmpty())) continue;
            o.add(f.getKey(), v);
        }
        return o;
    }

    /** Converts an uploaded text value to the stored (feed) form for the element's data type. */
    static JsonElement storedValue(int dataType, String value) {
        if (value == null) return JsonNull.INSTANCE;
        switch (dataType) {
            case 2: case 10: case 18: case 46: case 47:
                try {
                    double d = Double.parseDouble(value.trim());
                    return d == Math.rint(d) ? new JsonPrimitive((long) d) : new JsonPrimitive(d);
                } catch (NumberFormatException e) {
                    return new JsonPrimitive(value);
                }
            case 4:
                return new JsonPrimitive(value.length() == 5 ? value + ":00" : value);
            case 6:
                return new JsonPrimitive(value.equals("1") || value.equalsIgnoreCase("true"));
            case 11: case 12: case 13: case 28:
                if (value.startsWith("[")) {
                    JsonArray a = JsonParser.parseString(value).getAsJsonArray();
                    return new JsonPrimitive(a.size() == 0 ? "" : str(a.get(0).getAsJsonObject(), "url"));
                }
                return new JsonPrimitive(value);
            case 50: case 52: case 53:
                try {
                    return JsonParser.parseString(value);
                } catch (RuntimeException e) {
                    return new JsonPrimitive(value);
                }
            default:
                return new JsonPrimitive(value);
        }
    }

    /**
     * Creates (id null) or updates a record of a page from uploaded element values (element id to
     * text). Returns the stored record; throws 404 when the record to update is unknown.
     */
    synchronized JsonObject saveRecord(JsonObject page, Long id, JsonObject meta, Map<Long, String> values, String username)
            throws ApiError {
        JsonObject r;
        String now = serverDate(new Date());
        if (id == null) {
            r = new JsonObject();
            r.addProperty("id", newId());
            r.addProperty("page_id", num(page, "id"));
            r.add("fields", new JsonObject());
            r.addProperty("created_by", username);
            r.addProperty("created_date", meta.has("created_date") ? serverDate(parseServerDate(str(meta, "created_date"))) : now);
            r.addProperty("created_location", str(meta, "created_location"));
            r.addProperty("created_device_id", str(meta, "device_id"));
            for (String k : new String[]{"parent_record_id", "parent_page_id", "parent_element_id"})
                r.addProperty(k, num(meta, k));
            records.add(r);
        } else {
            r = record(id);
            if (r == null || num(r, "page_id") != num(page, "id"))
                throw new ApiError(404, "error_message", "Record " + id + " was not found");
        }
        r.addProperty("modified_by", username);
        r.addProperty("modified_date", meta.has("modified_date") ? serverDate(parseServerDate(str(meta, "modified_date"))) : now);
        r.addProperty("modified_location", str(meta, "modified_location"));
        r.addProperty("modified_device_id", str(meta, "device_id"));
        r.addProperty("javascript_state", str(meta, "javascript_state"));
        r.addProperty("server_modified_date", now);
        JsonObject fields = r.getAsJsonObject("fields");
        for (Map.Entry<Long, String> v : values.entrySet()) {
            JsonObject e = element(page, v.getKey());
            if (e == null) throw new ApiError(400, "error_message", "Element " + v.getKey() + " is not on page " + num(page, "id"));
            fields.add(str(e, "name"), storedValue((int) num(e, "data_type"), v.getValue()));
        }
        return r;
    }

    /** Ids of a lookup page's records modified after, at, and not after a date (what the app keeps as MODIFIED_DATE). */
    synchronized long[][] lookupHeader(long pageId, Date latest) {
        List<Long> greater = new ArrayList<>(), equal = new ArrayList<>(), lessEqual = new ArrayList<>();
        for (JsonObject r : recordsOf(pageId)) {
            long t = parseServerDate(str(r, "modified_date")).getTime() / 1000, l = latest.getTime() / 1000;
            (t > l ? greater : lessEqual).add(num(r, "id"));
            if (t == l) equal.add(num(r, "id"));
        }
        return new long[][]{toArray(greater), toArray(equal), toArray(lessEqual)};
    }

    private static long[] toArray(List<Long> l) {
        long[] a = new long[l.size()];
        for (int i = 0; i < a.length; i++) a[i] = l.get(i);
        return a;
    }

    synchronized String putMedia(String extension, byte[] data) {
        String name = UUID.randomUUID().toString().replace("-", "") + "." + extension.replace(".", "");
        media.put(name, data);
        return name;
    }
}
