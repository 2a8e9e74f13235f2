/*
 * Stand-in for the company's form server (not the real product): the XML-RPC endpoint
 * DIR/xmlrpc2.php that ServerProxy calls (methods dalledor.*). Parsing and writing hand on to
 * org.apache.xmlrpc:xmlrpc-server; the answers come from the same Store as the REST side.
 */
package formserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static formserver.Store.num;
import static formserver.Store.str;

final class XmlRpc {

    private static final String[] PAGE_COLUMNS = {"NAME", "DESCRIPTION", "LABEL", "CREATED_BY", "MODIFIED_BY",
            "REFERENCE_ID_1", "REFERENCE_ID_2", "REFERENCE_ID_3", "REFERENCE_ID_4", "REFERENCE_ID_5", "PAGE_JAVASCRIPT"};
    private static final String[] ELEMENT_COLUMNS = {"NAME", "DESCRIPTION", "LABEL", "WIDGET_TYPE", "DEFAULT_VALUE",
            "LOW_VALUE", "HIGH_VALUE", "CONDITION_VALUE", "CLIENT_VALIDATION", "REFERENCE_ID_1", "REFERENCE_ID_2",
            "REFERENCE_ID_3", "REFERENCE_ID_4", "REFERENCE_ID_5", "ATTACHMENT_LINK", "DYNAMIC_VALUE", "VALIDATION_MESSAGE",
            "SMART_TBL_SEARCH", "SMART_TBL_SEARCH_COL", "ON_CHANGE", "DYNAMIC_LABEL"};
    private static final String[] ELEMENT_INTS = {"DATA_TYPE", "DATA_SIZE", "SORT_ORDER", "KEYBOARD_TYPE"};
    private static final String[] ELEMENT_FLAGS = {"IS_REQUIRED", "IS_DISABLED", "IS_READONLY", "IS_ACTION", "IS_ENCRYPT", "IS_HIDE_TYPING"};

    private final Store store;
    private final Rest rest;
    private final ThreadLocal<String> baseUrl = new ThreadLocal<>();
    private final XmlRpcStreamServer server = new XmlRpcStreamServer() {
    };

    XmlRpc(Store store, Rest rest) {
        this.store = store;
        this.rest = rest;
        server.setHandlerMapping(name -> request -> {
            synchronized (store) {
                return call(request);
            }
        });
    }

    /** One XML-RPC request body in, the response document out. */
    byte[] execute(byte[] body, String baseUrl) throws XmlRpcException {
        this.baseUrl.set(baseUrl);
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEncoding("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        server.execute(config, new ServerStreamConnection() {
            public InputStream newInputStream() {
                return new ByteArrayInputStream(body);
            }

            public OutputStream newOutputStream() {
                return out;
            }

            public void close() {
            }
        });
        return out.toByteArray();
    }

    private Object call(XmlRpcRequest request) throws XmlRpcException {
        String method = request.getMethodName();
        if (!method.startsWith("dalledor.")) throw new XmlRpcException(0, "Unknown method " + method);
        method = method.substring("dalledor.".length());
        Object[] a = new Object[request.getParameterCount()];
        for (int i = 0; i < a.length; i++) a[i] = request.getParameter(i);
        switch (method) {
            case "isClientAdminTrialCompanyExists50":
                subsystemKey(a[0]);
                return str(store.company, "name").equalsIgnoreCase(String.valueOf(a[1]).trim());
            case "isClientAdminTrialUserAccountExists50":
                subsystemKey(a[0]);
                return accountExists(String.valueOf(a[1]));
            case "signupClientAdminTrialAccount55":
                return signup(a);
            case "getIndustryFields55": {
                subsystemKey(a[0]);
                List<Object> out = new ArrayList<>();
                for (JsonElement i : store.company.getAsJsonArray("industries")) {
                    Map<String, Object> m = new HashMap<>();
                    m.put("ID", (int) num(i.getAsJsonObject(), "id"));
                    m.put("LABEL", str(i.getAsJsonObject(), "label"));
                    out.add(m);
                }
                return out.toArray();
            }
            case "getTempAwsStsConnection": {
                JsonObject creds = new JsonObject();
                creds.addProperty("AccessKeyId", "STAND-IN-" + UUID.randomUUID().toString().substring(0, 8));
                creds.addProperty("SecretAccessKey", UUID.randomUUID().toString());
                creds.addProperty("SessionToken", UUID.randomUUID().toString());
                return creds.toString();
            }
            default:
                return userCall(method, a, signIn(a));
        }
    }

    /** The password arrives RSA/OAEP-encrypted with the login key; an SSO token arrives plain. */
    private JsonObject signIn(Object[] a) throws XmlRpcException {
        if (a.length < 2) throw new XmlRpcException(1, "Username and password required");
        String password = Keys.decrypt(String.valueOf(a[1]));
        try {
            return store.authenticate(String.valueOf(a[0]), password != null ? password : String.valueOf(a[1]));
        } catch (Store.ApiError e) {
            throw new XmlRpcException(1, e.getMessage());
        }
    }

    /** A subsystem key is "<secret>-MM/dd/yyyy h:mm:ss a" (GMT), encrypted with the admin/main key. */
    private static void subsystemKey(Object sk) throws XmlRpcException {
        String plain = sk == null ? null : Keys.decrypt(String.valueOf(sk));
        if (plain == null || plain.lastIndexOf('-') < 0) throw new XmlRpcException(2, "Invalid subsystem key");
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        try {
            Date when = f.parse(plain.substring(plain.lastIndexOf('-') + 1));
            if (Math.abs(System.currentTimeMillis() - when.getTime()) > 15 * 60_000L)
                throw new XmlRpcException(2, "Expired subsystem key");
        } catch (java.text.ParseException e) {
            throw new XmlRpcException(2, "Invalid subsystem key");
        }
    }

    private boolean accountExists(String email) {
        for (JsonObject u : store.users)
            if (str(u, "email").equalsIgnoreCase(email.trim()) || str(u, "username").equalsIgnoreCase(email.trim())) return true;
        return false;
    }

    /** sk, company, email, 1, 0, app, industryId, first, last: a new trial user; returns its id. */
    private Object signup(Object[] a) throws XmlRpcException {
        subsystemKey(a[0]);
        String email = String.valueOf(a[2]);
        if (accountExists(email)) throw new XmlRpcException(3, "Account exists");
        JsonObject u = new JsonObject();
        long id = store.newId();
        u.addProperty("id", id);
        u.addProperty("username", email);
        u.addProperty("email", email);
        u.addProperty("password", UUID.randomUUID().toString().substring(0, 8));
        u.addProperty("first_name", String.valueOf(a[7]));
        u.addProperty("last_name", String.valueOf(a[8]));
        u.addProperty("trial_company", String.valueOf(a[1]));
        u.addProperty("industry_id", String.valueOf(a[6]));
        u.addProperty("is_active", 1);
        u.addProperty("is_group", 0);
        u.addProperty("version", 1);
        store.users.add(u);
        return (int) id;
    }

    private Object userCall(String method, Object[] a, JsonObject user) throws XmlRpcException {
        long userId = num(user, "id");
        switch (method) {
            case "login35":
                try {
                    store.checkDevice(String.valueOf(a[2]));
                } catch (Store.ApiError e) {
                    throw new XmlRpcException(-900, e.getMessage());
                }
                JsonObject device = new JsonObject();
                device.addProperty("device_id", String.valueOf(a[2]));
                device.addProperty("device_notification_token", String.valueOf(a[3]));
                device.addProperty("application_version", String.valueOf(a[5]));
                device.addProperty("logged_in", true);
                store.devices.put(userId, device);
                return Boolean.TRUE;
            case "updateDeviceTokenAsync": {
                JsonObject d = store.devices.computeIfAbsent(userId, k -> new JsonObject());
                d.addProperty("device_id", String.valueOf(a[2]));
                d.addProperty("device_notification_token", String.valueOf(a[3]));
                return Boolean.TRUE;
            }
            case "postProcessingRemoteWipe":
                store.confirmWipe(String.valueOf(a[2]));
                return Boolean.TRUE;
            case "getHeaderForUser50":
                return header(user);
            case "getUserArray75":
                return rows(store.users, ids(a[2]), this::userRow);
            case "getUserPageArray":
                return rows(store.userPages, ids(a[2]), r -> row(r, "ID", "id", "USERID", "user_id", "PAGEID", "page_id",
                        "IS_COLLECT", "is_collect", "IS_VIEW", "is_view", "IS_CREATE_TICKET", "is_create_ticket",
                        "IS_SERVICE_TICKET", "is_service_ticket"));
            case "getUserGroupArray":
                return rows(store.userGroups, ids(a[2]), r -> row(r, "ID", "id", "GROUP_ID", "group_id", "USER_ID", "user_id"));
            case "getPageGroupArray":
                return rows(store.pageGroups, ids(a[2]), r -> row(r, "ID", "id", "GROUP_ID", "group_id", "PAGE_ID", "page_id"));
            case "getPage50":
                return page(visiblePage(userId, ((Number) a[3]).longValue()));
            case "getDependencyMapforPage1020": {
                List<Object> out = new ArrayList<>();
                for (JsonElement d : visiblePage(userId, ((Number) a[2]).longValue()).getAsJsonArray("dependencies"))
                    out.add(row(d.getAsJsonObject(), "PARENT_ELEMENT_ID", "PARENT_ELEMENT_ID", "NOTIFY_ELEMENT_ID", "NOTIFY_ELEMENT_ID"));
                return out.toArray();
            }
            case "getOptionList50":
                return optionList(((Number) a[2]).longValue());
            case "getLookupHeaderForUser45": {
                List<Object> out = new ArrayList<>();
                for (Object o : (Object[]) a[2]) {
                    Object[] q = (Object[]) o;
                    long pageId = ((Number) q[0]).longValue();
                    visiblePage(userId, pageId);
                    long[][] ids = store.lookupHeader(pageId, (Date) q[1]);
                    boolean countsMatch = ((Number) q[2]).intValue() == ids[1].length
                            && ((Number) q[3]).intValue() == ids[2].length - ids[1].length;
                    out.add(new Object[]{(int) pageId, ints(ids[0]), countsMatch ? new Object[0] : ints(ids[1]),
                            countsMatch ? new Object[0] : older(ids[2], ids[1])});
                }
                return out.toArray();
            }
            case "getRecord55":
                return record(userId, ((Number) a[4]).longValue(), ((Number) a[5]).longValue());
            case "getRecords45": {
                List<Object> out = new ArrayList<>();
                for (Object o : (Object[]) a[4]) {
                    Object[] q = (Object[]) o;
                    out.add(record(userId, ((Number) q[1]).longValue(), ((Number) q[0]).longValue()));
                }
                return out.toArray();
            }
            case "newRecord51": {
                JsonObject meta = new JsonObject();
                meta.addProperty("parent_record_id", ((Number) a[7]).longValue());
                meta.addProperty("parent_page_id", ((Number) a[8]).longValue());
                meta.addProperty("parent_element_id", ((Number) a[9]).longValue());
                meta.addProperty("device_id", String.valueOf(a[11]));
                meta.addProperty("created_date", Store.serverDate((Date) a[12]));
                meta.addProperty("created_location", String.valueOf(a[13]));
                meta.addProperty("modified_date", Store.serverDate((Date) a[14]));
                meta.addProperty("modified_location", String.valueOf(a[15]));
                meta.addProperty("javascript_state", String.valueOf(a[19]));
                return upload(user, (Integer) a[3], ((Number) a[6]).longValue(), null, meta, (Object[]) a[16]);
            }
            case "updateRecord51": {
                JsonObject meta = new JsonObject();
                meta.addProperty("device_id", String.valueOf(a[7]));
                meta.addProperty("modified_date", Store.serverDate((Date) a[8]));
                meta.addProperty("modified_location", String.valueOf(a[9]));
                meta.addProperty("javascript_state", String.valueOf(a[11]));
                return upload(user, (Integer) a[3], ((Number) a[6]).longValue(), ((Number) a[5]).longValue(), meta, (Object[]) a[10]);
            }
            case "postProcessingForRecords": {
                boolean all = true;
                for (Object o : (Object[]) a[2]) {
                    Map<?, ?> key = (Map<?, ?>) o;
                    JsonObject r = store.record(((Number) key.get("RECORD_ID")).longValue());
                    if (r == null || num(r, "page_id") != ((Number) key.get("PAGE_ID")).longValue()) all = false;
                    else r.addProperty("post_processed", true);
                }
                return all;
            }
            case "removeRecordAssignments45": {
                Set<String> keys = new LinkedHashSet<>();
                for (Object o : (Object[]) a[3]) keys.add(String.valueOf(o));
                for (Iterator<JsonObject> it = store.assignments.iterator(); it.hasNext(); ) {
                    JsonObject as = it.next();
                    if (num(as, "user_id") == userId && keys.contains(num(as, "page_id") + "::" + num(as, "record_id"))) it.remove();
                }
                return Boolean.TRUE;
            }
            case "getMediaConnectorToken": {
                Map<String, Object> m = new HashMap<>();
                int now = (int) (System.currentTimeMillis() / 1000);
                m.put("ACCESS_TOKEN", UUID.randomUUID().toString());
                m.put("MODIFIED_DATE", now);
                m.put("CURRENT_DATE", now);
                m.put("location", a[2]);
                return m;
            }
            case "getPrivateCloudFilesToken": {
                Map<String, Object> m = new HashMap<>();
                m.put("AUTH_TOKEN", UUID.randomUUID().toString());
                m.put("STORAGE_URL", "");
                m.put("region", String.valueOf(a[2]));
                m.put("container", String.valueOf(a[3]));
                return m;
            }
            default:
                throw new XmlRpcException(0, "Unknown method dalledor." + method);
        }
    }

    // ---- header and structure --------------------------------------------------------------

    /** The REST header flattened into the String-valued maps the XML-RPC sync reads. */
    private Object[] header(JsonObject user) {
        JsonObject h = rest.header(user);
        List<Object> out = new ArrayList<>();
        out.add(strings("PROFILE_ID", h.getAsJsonObject("PROFILE").get("ID"), "VERSION", h.getAsJsonObject("PROFILE").get("VERSION")));
        out.add(strings("USER_ID", h.get("USER_ID"), "VERSION", h.get("USER_VERSION")));
        for (String list : new String[]{"PAGE_ASSIGNMENTS", "PAGE_ASSIGNMENTS_VIA_GROUPS"})
            for (JsonElement e : h.getAsJsonArray(list))
                out.add(strings("PAGE_ID", e.getAsJsonObject().get("PAGE_ID"), "VERSION", e.getAsJsonObject().get("VERSION")));
        for (JsonElement e : h.getAsJsonArray("LOOKUP_PAGES"))
            out.add(strings("PAGE_ID", e.getAsJsonObject().get("PAGE_ID"), "VERSION", e.getAsJsonObject().get("VERSION"), "IS_LOOKUP", e.getAsJsonObject().get("IS_LOOKUP")));
        for (JsonElement e : h.getAsJsonArray("SUB_PAGES"))
            out.add(strings("SUB_PAGE_ID", e.getAsJsonObject().get("SUB_PAGE_ID"), "VERSION", e.getAsJsonObject().get("VERSION")));
        for (JsonElement e : h.getAsJsonArray("OPTIONLISTS"))
            out.add(strings("OPTION_LIST_ID", e.getAsJsonObject().get("OPTION_LIST_ID"), "VERSION", e.getAsJsonObject().get("VERSION")));
        for (JsonElement pageAssignments : h.getAsJsonArray("RECORD_ASSIGNMENTS"))
            for (JsonElement e : pageAssignments.getAsJsonObject().getAsJsonArray("ASSIGNED_RECORDS")) {
                JsonObject r = e.getAsJsonObject();
                out.add(strings("SERVER_RECORD_ID", r.get("SERVER_RECORD_ID"),
                        "SERVER_RECORD_PAGE_ID", pageAssignments.getAsJsonObject().get("SERVER_RECORD_PAGE_ID"),
                        "SERVER_RECORD_TOP_PAGE_ID", r.get("SERVER_RECORD_TOP_PAGE_ID"),
                        "SERVER_RECORD_TOP_RECORD_ID", r.get("SERVER_RECORD_TOP_RECORD_ID")));
            }
        for (JsonElement e : h.getAsJsonArray("USERS_ASSIGNED_TO_PAGES"))
            if (e.getAsJsonObject().get("USER_ID").getAsLong() != num(user, "id"))
                out.add(strings("USER_ID", e.getAsJsonObject().get("USER_ID")));
        for (JsonElement e : h.getAsJsonArray("USER_PAGE_DETAILS"))
            out.add(strings("USER_PAGE_ID", e.getAsJsonObject().get("USERPAGE_ASSIGNMENT_ID")));
        for (JsonElement e : h.getAsJsonArray("USER_GROUP_DETAILS"))
            out.add(strings("USER_GROUP_ID", e.getAsJsonObject().get("USERGROUP_ID")));
        for (JsonElement e : h.getAsJsonArray("PAGE_GROUP_DETAILS"))
            out.add(strings("PAGE_GROUP_ID", e.getAsJsonObject().get("PAGEGROUP_ID")));
        return out.toArray();
    }

    private static Map<String, Object> strings(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], ((JsonElement) kv[i + 1]).getAsString());
        return m;
    }

    private JsonObject visiblePage(long userId, long pageId) throws XmlRpcException {
        JsonObject page = store.page(pageId);
        if (page == null || !store.visiblePages(userId).contains(pageId)) throw new XmlRpcException(4, "Page " + pageId + " not found");
        return page;
    }

    private Object[] page(JsonObject page) {
        long pageId = num(page, "id");
        Map<String, Object> p = texts(page, PAGE_COLUMNS);
        p.put("ID", (int) pageId);
        p.put("VERSION", (int) num(page, "version"));
        p.put("IS_DISABLED", page.has("is_disabled") && page.get("is_disabled").getAsBoolean() ? 1 : 0);
        p.put("SORT_ORDER", (int) num(page, "sort_order"));
        p.put("LABEL_ICONS_URL", str(page, "label_icons"));
        p.put("_S_ICON_LINK", str(page, "icon"));
        List<Object> elements = new ArrayList<>(), elementLabels = new ArrayList<>();
        for (JsonObject e : Store.elements(page)) {
            Map<String, Object> m = texts(e, ELEMENT_COLUMNS);
            m.put("ID", (int) num(e, "id"));
            m.put("PAGE_ID", (int) pageId);
            m.put("VERSION", (int) num(page, "version"));
            m.put("OPTION_LIST_ID", (int) num(e, "optionlist_id"));
            for (String k : ELEMENT_INTS) m.put(k, (int) num(e, k.toLowerCase()));
            for (String k : ELEMENT_FLAGS) m.put(k, e.has(k.toLowerCase()) && e.get(k.toLowerCase()).getAsBoolean() ? 1 : 0);
            elements.add(m);
            labels(e, elementLabels, "PAGE_ID", (int) pageId, "ELEMENT_ID", (int) num(e, "id"));
        }
        List<Object> pageLabels = new ArrayList<>();
        labels(page, pageLabels, "PAGE_ID", (int) pageId);
        return new Object[]{p, elements.toArray(), pageLabels.toArray(), elementLabels.toArray()};
    }

    private Object[] optionList(long id) throws XmlRpcException {
        JsonObject list = store.optionList(id);
        if (list == null) throw new XmlRpcException(4, "Option list " + id + " not found");
        Map<String, Object> m = texts(list, new String[]{"NAME", "CREATED_BY", "MODIFIED_BY", "REFERENCE_ID"});
        m.put("OPTION_LIST_ID", (int) id);
        m.put("VERSION", (int) num(list, "version"));
        m.put("OPTION_ICONS_URL", str(list, "option_icons"));
        List<Object> options = new ArrayList<>(), labels = new ArrayList<>();
        for (JsonElement o : list.getAsJsonArray("options")) {
            JsonObject option = o.getAsJsonObject();
            Map<String, Object> r = texts(option, new String[]{"KEY_VALUE", "LABEL", "CONDITION_VALUE"});
            r.put("OPTION_ID", (int) num(option, "id"));
            r.put("OPTION_LIST_ID", (int) id);
            r.put("SORT_ORDER", (int) num(option, "sort_order"));
            r.put("JUMP_OPTION_LIST_ID", (int) num(option, "jump_option_list_id"));
            r.put("JUMP_OPTION_LIST_INDEX", (int) num(option, "jump_option_list_index"));
            options.add(r);
            labels(option, labels, "OPTION_ID", (int) num(option, "id"), "OPTION_LIST_ID", (int) id);
        }
        return new Object[]{m, options.toArray(), labels.toArray()};
    }

    private static void labels(JsonObject o, List<Object> out, Object... keys) {
        if (!o.has("localizations")) return;
        for (JsonElement l : o.getAsJsonArray("localizations")) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < keys.length; i += 2) m.put((String) keys[i], keys[i + 1]);
            m.put("LANG_CODE", str(l.getAsJsonObject(), "language_code"));
            m.put("LABEL", str(l.getAsJsonObject(), "label"));
            out.add(m);
        }
    }

    private static Map<String, Object> texts(JsonObject o, String[] columns) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String c : columns) m.put(c, str(o, c.toLowerCase()));
        return m;
    }

    private Map<String, Object> userRow(JsonObject u) {
        Map<String, Object> m = row(u, "ID", "id", "IS_ACTIVE", "is_active", "IS_GROUP", "is_group", "VERSION", "version");
        m.put("USERNAME", str(u, "username"));
        m.put("PROFILE_ID", (int) num(store.company, "profile_id"));
        m.put("FIRSTNAME", str(u, "first_name"));
        m.put("LASTNAME", str(u, "last_name"));
        m.put("EMAIL", str(u, "email"));
        m.put("HEARTBEAT", str(u, "heartbeat"));
        return m;
    }

    /** Integer columns from seed keys: COLUMN, key, COLUMN, key, ... */
    private static Map<String, Object> row(JsonObject o, String... columnsAndKeys) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < columnsAndKeys.length; i += 2) m.put(columnsAndKeys[i], (int) num(o, columnsAndKeys[i + 1]));
        return m;
    }

    private static Object[] rows(List<JsonObject> all, List<Long> ids, java.util.function.Function<JsonObject, Map<String, Object>> f) {
        List<Object> out = new ArrayList<>();
        for (JsonObject r : all) if (ids.contains(num(r, "id"))) out.add(f.apply(r));
        return out.toArray();
    }

    private static List<Long> ids(Object array) {
        List<Long> out = new ArrayList<>();
        for (Object o : (Object[]) array) out.add(o instanceof Number ? ((Number) o).longValue() : Long.parseLong(String.valueOf(o)));
        return out;
    }

    private static Object[] ints(long[] a) {
        Object[] out = new Object[a.length];
        for (int i = 0; i < a.length; i++) out[i] = (int) a[i];
        return out;
    }

    /** Ids not newer than the date, less those at the date. */
    private static Object[] older(long[] lessEqual, long[] equal) {
        List<Object> out = new ArrayList<>();
        outer:
        for (long id : lessEqual) {
            for (long e : equal) if (e == id) continue outer;
            out.add((int) id);
        }
        return out.toArray();
    }

    // ---- records -----------------------------------------------------------------------------

    private Map<String, Object> record(long userId, long pageId, long recordId) throws XmlRpcException {
        JsonObject page = visiblePage(userId, pageId);
        JsonObject r = store.record(recordId);
        if (r == null || num(r, "page_id") != pageId) throw new XmlRpcException(4, "Record " + recordId + " not found");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("SERVER_ID", (int) recordId);
        m.put("PAGE_ID", (int) pageId);
        m.put("PARENT_SERVER_ID", str(r, "parent_record_id"));
        m.put("PARENT_PAGE_ID", str(r, "parent_page_id"));
        m.put("PARENT_ELEMENT_ID", str(r, "parent_element_id"));
        m.put("CREATED_LOCATION", str(r, "created_location"));
        m.put("MODIFIED_LOCATION", str(r, "modified_location"));
        m.put("CREATED_DATE", (int) (Store.parseServerDate(str(r, "created_date")).getTime() / 1000));
        m.put("MODIFIED_DATE", (int) (Store.parseServerDate(str(r, "modified_date")).getTime() / 1000));
        Set<Long> lookups = new LinkedHashSet<>(store.lookupPages(new LinkedHashSet<>(store.directPages(userId))));
        lookups.addAll(store.lookupPages(new LinkedHashSet<>(store.groupPages(userId))));
        m.put("IS_LOOKUP", lookups.contains(pageId) ? 1 : 0);
        m.put("JAVASCRIPT_STATE", str(r, "javascript_state"));
        List<Object> fields = new ArrayList<>();
        for (Map.Entry<String, JsonElement> f : r.getAsJsonObject("fields").entrySet()) {
            JsonObject e = Store.element(page, f.getKey());
            if (e == null || f.getValue().isJsonNull()) continue;
            Map<String, Object> field = new LinkedHashMap<>();
            field.put("PAGE_ID", (int) pageId);
            field.put("ELEMENT_ID", (int) num(e, "id"));
            field.put("VALUE", value((int) num(e, "data_type"), f.getValue()));
            fields.add(field);
        }
        m.put("FIELDS", fields.toArray());
        return m;
    }

    private static Object value(int dataType, JsonElement v) {
        if (dataType == 5) return (int) (Store.parseServerDate(v.getAsString()).getTime() / 1000);
        if (dataType == 6) return v.getAsBoolean();
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    /** Uploaded fields [{ElementId, Value, Ext}]: media bytes are kept and stored as their URL. */
    private Map<String, Object> upload(JsonObject user, int localId, long pageId, Long serverId, JsonObject meta, Object[] fields)
            throws XmlRpcException {
        JsonObject page = visiblePage(num(user, "id"), pageId);
        Map<Long, String> values = new LinkedHashMap<>();
        for (Object o : fields) {
            Map<?, ?> f = (Map<?, ?>) o;
            long elementId = ((Number) f.get("ElementId")).longValue();
            JsonObject e = Store.element(page, elementId);
            int type = e == null ? 0 : (int) num(e, "data_type");
            Object v = f.get("Value");
            String text;
            if (v instanceof byte[]) {
                Object ext = f.get("Ext");
                text = baseUrl.get() + "/media/" + store.putMedia(ext == null ? "bin" : String.valueOf(ext), (byte[]) v);
            } else if (v instanceof Date) {
                text = type == 5 ? Store.serverDate((Date) v)
                        : new SimpleDateFormat(type == 4 ? "HH:mm:ss" : "yyyy-MM-dd").format((Date) v);
            } else if (v instanceof Boolean) {
                text = (Boolean) v ? "1" : "0";
            } else {
                text = v == null ? null : String.valueOf(v);
            }
            values.put(elementId, text);
        }
        JsonObject r;
        try {
            r = store.saveRecord(page, serverId, meta, values, str(user, "username"));
        } catch (Store.ApiError e) {
            throw new XmlRpcException(e.status == 404 ? 404 : 1, e.getMessage());
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("CLIENT_ID", localId);
        m.put("PAGE_ID", (int) pageId);
        m.put("MODIFIED_DATE", Store.parseServerDate(str(r, "modified_date")));
        m.put("SERVER_ID", (int) num(r, "id"));
        return m;
    }
}
