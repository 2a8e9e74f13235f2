/*
 * Stand-in for the company's form server (not the real product): the REST API under
 * /exzact/api/ that the domain SDK (ApiEndpoints) and the older apisdk (ApiCalls, ApiCallsKt) call.
 * Every answer is computed from the Store and from what the app uploads.
 */
package formserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static formserver.Store.num;
import static formserver.Store.str;

final class Rest {

    /** What a handler answers: status, JSON body and an optional Total-Count header. */
    static final class Reply {
        final int status;
        final JsonElement body;
        final Integer totalCount;

        Reply(int status, JsonElement body, Integer totalCount) {
            this.status = status;
            this.body = body;
            this.totalCount = totalCount;
        }
    }

    private static final String[] HIDDEN = {"password", "sso", "locked", "elements", "dependencies", "options", "multi_photo_limit", "industries"};

    private final Store store;

    Rest(Store store) {
        this.store = store;
    }

    /** path: after /exzact/api/, form: decoded query and form fields, baseUrl: https://host/exzact */
    Reply handle(String method, String path, Map<String, String> form, String body, String authorization, String baseUrl) {
        try {
            synchronized (store) {
                return route(method, path.split("/"), form, body, authorization, baseUrl);
            }
        } catch (Store.ApiError e) {
            return new Reply(e.status, e.body, null);
        } catch (RuntimeException e) {
            JsonObject o = new JsonObject();
            o.addProperty("error_message", "Bad request: " + e);
            return new Reply(400, o, null);
        }
    }

    private Reply route(String method, String[] p, Map<String, String> form, String body, String auth, String baseUrl)
            throws Store.ApiError {
        if (p.length == 2 && p[0].equals("oauth") && p[1].equals("token") && method.equals("POST")) return token(form);
        if (p.length == 1 && p[0].equals("feedback") && method.equals("POST")) {
            store.feedback.add(JsonParser.parseString(body));
            return ok(new com.google.gson.JsonPrimitive("received " + store.feedback.size()));
        }
        if (p.length == 1 && p[0].equals("heartbeat") && method.equals("POST")) {
            store.heartbeats.add(JsonParser.parseString(body));
            return ok(new com.google.gson.JsonPrimitive("received " + store.heartbeats.size()));
        }
        if (p.length < 2 || !p[0].equals("v70")) throw notFound();
        JsonObject user = store.userForToken(auth);
        long userId = num(user, "id");
        if (p.length == 2 && p[1].equals("media_connector_token")) return mediaToken(JsonParser.parseString(body).getAsJsonObject());
        if (p.length == 2 && p[1].equals("private_cloud_token")) return privateCloudToken(JsonParser.parseString(body).getAsJsonObject());
        if (p.length < 3 || !p[1].equals("profiles") || !(p[2].equals("self") || p[2].equals(str(store.company, "profile_id"))))
            throw notFound();
        String what = p.length > 3 ? p[3] : "";
        Long id = p.length > 4 ? Long.parseLong(p[4]) : null;
        String sub = p.length > 5 ? p[5] : "";
        switch (what) {
            case "company_info":
                // Attribute values may name this server as {base_url} (the heartbeat URL does).
                JsonObject info = JsonParser.parseString(strip(store.company).toString().replace("{base_url}", baseUrl)).getAsJsonObject();
                info.addProperty("rsa_pub_key", Keys.publicKeyBase64());
                return ok(info);
            case "licenses":
                JsonArray confirmed = JsonParser.parseString(body).getAsJsonArray();
                for (JsonElement c : confirmed)
                    if (num(c.getAsJsonObject(), "device_status_id") == -901) store.confirmWipe(str(c.getAsJsonObject(), "device_id"));
                return ok(confirmed);
            case "users":
                if (id == null) return ok(byIds(store.users, Store.filterIds(form.get("fields"))));
                if (id != userId) throw new Store.ApiError(403, "error_message", "Access denied");
                return userCall(method, sub, user, body, form);
            case "pages":
                if (id == null) {
                    JsonArray out = new JsonArray();
                    for (JsonElement e : byIds(store.pages, Store.filterIds(form.get("fields")))) out.add(strip(e.getAsJsonObject()));
                    return ok(out);
                }
                JsonObject page = store.page(id);
                if (page == null || !store.visiblePages(userId).contains(id)) throw notFound();
                return pageCall(method, p, page, form, body, user, baseUrl);
            case "optionlists":
                if (id == null) return ok(byIds(store.optionLists, Store.filterIds(form.get("fields"))));
                JsonObject list = store.optionList(id);
                if (list == null) throw notFound();
                if (sub.equals("options")) {
                    JsonArray options = new JsonArray();
                    for (JsonElement o : list.getAsJsonArray("options")) {
                        JsonObject c = o.getAsJsonObject().deepCopy();
                        if (!c.has("localizations")) c.add("localizations", new JsonArray());
                        options.add(c);
                    }
                    return paged(options, form);
                }
                if (sub.equals("dependencies")) {
                    JsonArray deps = new JsonArray();
                    for (JsonObject pg : store.pages)
                        for (JsonObject e : Store.elements(pg))
                            if (num(e, "optionlist_id") == id) {
                                JsonObject o = new JsonObject();
                                o.addProperty("element_path", str(pg, "name") + "." + str(e, "name"));
                                deps.add(o);
                            }
                    return ok(deps);
                }
                throw notFound();
            default:
                throw notFound();
        }
    }

    private Reply token(Map<String, String> form) throws Store.ApiError {
        if (!"password".equals(form.get("grant_type")))
            throw new Store.ApiError(400, "error_description", "Unsupported grant type");
        JsonObject u = store.authenticate(form.get("username"), form.get("password"));
        JsonObject o = new JsonObject();
        o.addProperty("access_token", store.issueToken(u));
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", 3600);
        JsonObject info = new JsonObject();
        info.add("id", u.get("id"));
        info.add("profile_id", store.company.get("profile_id"));
        info.add("username", u.get("username"));
        o.add("user_info", info);
        return ok(o);
    }

    private Reply userCall(String method, String sub, JsonObject user, String body, Map<String, String> form)
            throws Store.ApiError {
        long userId = num(user, "id");
        switch (sub) {
            case "user_header":
                return ok(header(user));
            case "login": {
                JsonObject device = JsonParser.parseString(body).getAsJsonObject();
                store.checkDevice(str(device, "device_id"));
                device.addProperty("logged_in", true);
                store.devices.put(userId, device);
                return ok(echoUser(user, device));
            }
            case "logout": {
                JsonObject device = JsonParser.parseString(body).getAsJsonObject();
                JsonObject known = store.devices.get(userId);
                if (known != null && str(known, "device_id").equals(str(device, "device_id"))) known.addProperty("logged_in", false);
                return ok(echoUser(user, device));
            }
            case "record_assignments": {
                if (!method.equals("DELETE")) throw notFound();
                List<Long> ids = Store.filterIds(form.get("fields"));
                JsonArray removed = new JsonArray();
                for (Iterator<JsonObject> it = store.assignments.iterator(); it.hasNext(); ) {
                    JsonObject a = it.next();
                    if (num(a, "user_id") == userId && ids.contains(num(a, "id"))) {
                        removed.add(a);
                        it.remove();
                    }
                }
                return ok(removed);
            }
            default:
                throw notFound();
        }
    }

    private static JsonObject echoUser(JsonObject user, JsonObject device) {
        JsonObject o = new JsonObject();
        o.add("id", user.get("id"));
        o.add("username", user.get("username"));
        o.addProperty("device_id", str(device, "device_id"));
        return o;
    }

    JsonObject header(JsonObject user) {
        long userId = num(user, "id");
        JsonObject h = new JsonObject();
        h.add("USER_ID", user.get("id"));
        h.add("USER_VERSION", user.get("version"));
        JsonObject profile = new JsonObject();
        profile.add("ID", store.company.get("profile_id"));
        profile.add("VERSION", store.company.get("version"));
        h.add("PROFILE", profile);
        List<Long> direct = store.directPages(userId), viaGroups = store.groupPages(userId);
        Set<Long> assigned = new LinkedHashSet<>(direct);
        assigned.addAll(viaGroups);
        List<Long> subs = store.subPages(assigned);
        Set<Long> withSubs = new LinkedHashSet<>(assigned);
        withSubs.addAll(subs);
        List<Long> lookups = store.lookupPages(withSubs);
        h.add("PAGE_ASSIGNMENTS", versions(direct, "PAGE_ID"));
        h.add("PAGE_ASSIGNMENTS_VIA_GROUPS", versions(viaGroups, "PAGE_ID"));
        h.add("SUB_PAGES", versions(subs, "SUB_PAGE_ID"));
        JsonArray lookupPages = versions(lookups, "PAGE_ID");
        lookupPages.forEach(l -> l.getAsJsonObject().addProperty("IS_LOOKUP", 1));
        h.add("LOOKUP_PAGES", lookupPages);
        withSubs.addAll(lookups);
        JsonArray lists = new JsonArray();
        for (long ol : store.optionListsOf(withSubs)) {
            JsonObject list = store.optionList(ol);
            if (list == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("OPTION_LIST_ID", ol);
            o.add("VERSION", list.get("version"));
            lists.add(o);
        }
        h.add("OPTIONLISTS", lists);
        Map<Long, JsonArray> byPage = new LinkedHashMap<>();
        for (JsonObject a : store.assignments) {
            JsonObject r = store.record(num(a, "record_id"));
            if (num(a, "user_id") != userId || r == null) continue;
            JsonObject o = new JsonObject();
            o.add("ASSIGNMENT_ID", a.get("id"));
            o.add("SERVER_RECORD_ID", a.get("record_id"));
            o.addProperty("SERVER_RECORD_LOOKUP", lookups.contains(num(r, "page_id")) ? "Y" : "N");
            boolean child = num(r, "parent_record_id") != 0;
            o.addProperty("SERVER_RECORD_TOP_PAGE_ID", child ? num(r, "parent_page_id") : 0);
            o.addProperty("SERVER_RECORD_TOP_RECORD_ID", child ? num(r, "parent_record_id") : 0);
            byPage.computeIfAbsent(num(r, "page_id"), k -> new JsonArray()).add(o);
        }
        JsonArray recordAssignments = new JsonArray();
        byPage.forEach((pageId, list) -> {
            JsonObject o = new JsonObject();
            o.addProperty("SERVER_RECORD_PAGE_ID", pageId);
            o.add("ASSIGNED_RECORDS", list);
            recordAssignments.add(o);
        });
        h.add("RECORD_ASSIGNMENTS", recordAssignments);
        // The user-page rows that give one of these pages (to a user or a user group, as a page or a page group):
        // the forms list and the assign-to list read them with the user-group and page-group rows below.
        List<JsonObject> pageUsers = new ArrayList<>();
        for (JsonObject up : store.userPages) if (!Collections.disjoint(store.pagesOf(up), assigned)) pageUsers.add(up);
        // Their users, and the members of their user groups, so that those users are downloaded too.
        Set<Long> assignedUsers = new LinkedHashSet<>(), pageGroupIds = new LinkedHashSet<>();
        Set<Long> userGroupIds = new LinkedHashSet<>(store.groupsOf(userId));
        for (JsonObject up : pageUsers) {
            assignedUsers.add(num(up, "user_id"));
            for (JsonObject ug : store.userGroups)
                if (num(ug, "group_id") == num(up, "user_id")) {
                    assignedUsers.add(num(ug, "user_id"));
                    userGroupIds.add(num(ug, "group_id"));
                }
            pageGroupIds.add(num(up, "page_id"));
        }
        JsonArray users = new JsonArray();
        for (long u : assignedUsers) {
            JsonObject o = new JsonObject();
            o.addProperty("USER_ID", u);
            o.addProperty("IS_GROUP", store.user(u) == null ? 0 : num(store.user(u), "is_group"));
            users.add(o);
        }
        h.add("USERS_ASSIGNED_TO_PAGES", users);
        JsonArray userPages = new JsonArray();
        for (JsonObject up : pageUsers) userPages.add(prefixed(up, "USERPAGE_", "ASSIGNMENT_ID"));
        h.add("USER_PAGE_DETAILS", userPages);
        JsonArray userGroups = new JsonArray(), pageGroups = new JsonArray();
        for (JsonObject ug : store.userGroups) {
            if (!userGroupIds.contains(num(ug, "group_id"))) continue;
            JsonObject o = prefixed(ug, "USERGROUP_", "ID");
            JsonObject group = store.user(num(ug, "group_id"));
            o.addProperty("USER_GROUP_NAME", group == null ? "" : str(group, "username"));
            o.addProperty("USER_GROUP_VERSION", group == null ? 0 : num(group, "version"));
            userGroups.add(o);
        }
        for (JsonObject pg : store.pageGroups)
            if (pageGroupIds.contains(num(pg, "group_id"))) pageGroups.add(prefixed(pg, "PAGEGROUP_", "ID"));
        h.add("USER_GROUP_DETAILS", userGroups);
        h.add("PAGE_GROUP_DETAILS", pageGroups);
        JsonObject config = new JsonObject();
        config.addProperty("MULTIPHOTOLIMIT", num(store.company, "multi_photo_limit"));
        h.add("CONFIGURATION", config);
        return h;
    }

    /** A seed row {id, user_id, ...} as the header sends it: {PREFIX + idName, PREFIX + "USER_ID", ...}. */
    private static JsonObject prefixed(JsonObject row, String prefix, String idName) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : row.entrySet()) {
            String k = e.getKey().equals("id") ? idName : e.getKey().toUpperCase();
            o.add(prefix + k, e.getValue());
        }
        return o;
    }

    private JsonArray versions(List<Long> pageIds, String idKey) {
        JsonArray out = new JsonArray();
        for (long id : pageIds) {
            JsonObject p = store.page(id);
            if (p == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty(idKey, id);
            o.add("VERSION", p.get("version"));
            out.add(o);
        }
        return out;
    }

    private Reply pageCall(String method, String[] p, JsonObject page, Map<String, String> form, String body,
                           JsonObject user, String baseUrl) throws Store.ApiError {
        long pageId = num(page, "id");
        String sub = p.length > 5 ? p[5] : "";
        switch (sub) {
            case "":
                return ok(strip(page));
            case "elements": {
                JsonArray out = new JsonArray();
                for (JsonObject e : Store.elements(page)) {
                    JsonObject c = e.deepCopy();
                    if (!c.has("version")) c.add("version", page.get("version"));
                    for (String k : new String[]{"localizations", "dynamic_attributes"})
                        if (!c.has(k)) c.add(k, new JsonArray());
                    out.add(c);
                }
                return form.containsKey("limit") ? paged(out, form) : ok(out);
            }
            case "dependency_map":
                return paged(page.getAsJsonArray("dependencies"), form);
            case "lookup_header": {
                String fields = form.get("fields");
                Date latest = Store.parseServerDate(Store.filterValue(fields, "modified_date"));
                long[][] ids = store.lookupHeader(pageId, latest);
                boolean countsMatch = String.valueOf(ids[1].length).equals(Store.filterValue(fields, "count_equal_mod_date"))
                        && String.valueOf(ids[2].length).equals(Store.filterValue(fields, "count_equal_less_mod_date"));
                JsonObject o = new JsonObject();
                o.addProperty("page_id", pageId);
                o.add("greater_than_mod_date", longs(ids[0]));
                o.add("equal_to_mod_date", countsMatch ? new JsonArray() : longs(ids[1]));
                o.add("less_equal_mod_date", countsMatch ? new JsonArray() : longs(ids[2]));
                o.addProperty("total_record_count_server", store.recordsOf(pageId).size());
                return ok(o);
            }
            case "feed": {
                List<Long> ids = Store.filterIds(form.get("fields"));
                JsonArray out = new JsonArray();
                for (JsonObject r : store.recordsOf(pageId)) if (ids.contains(num(r, "id"))) out.add(Store.feedRecord(r));
                return ok(out);
            }
            case "records": {
                JsonObject r = store.record(Long.parseLong(p[6]));
                if (r == null || num(r, "page_id") != pageId) throw notFound();
                return ok(Store.feedRecord(r));
            }
            case "mobile_records": {
                JsonObject upload = JsonParser.parseString(body).getAsJsonArray().get(0).getAsJsonObject();
                Map<Long, String> values = new LinkedHashMap<>();
                for (JsonElement f : upload.getAsJsonArray("fields")) {
                    JsonObject field = f.getAsJsonObject();
                    values.put(num(field, "element_id"), field.get("value").isJsonNull() ? null : str(field, "value"));
                }
                Long recordId = method.equals("PUT") ? Long.valueOf(p[6]) : null;
                JsonObject r = store.saveRecord(page, recordId, upload, values, str(user, "username"));
                JsonObject o = new JsonObject();
                o.add("id", r.get("id"));
                o.add("client_id", upload.get("client_id"));
                o.addProperty("page_id", pageId);
                o.add("modified_date", r.get("modified_date"));
                JsonArray out = new JsonArray();
                out.add(o);
                return ok(out);
            }
            case "media_upload":
                if (method.equals("POST")) {
                    JsonObject m = JsonParser.parseString(body).getAsJsonObject();
                    byte[] data = Base64.getMimeDecoder().decode(str(m, "file_data"));
                    JsonObject o = new JsonObject();
                    o.addProperty("url", baseUrl + "/media/" + store.putMedia(str(m, "extension"), data));
                    return ok(o);
                } else {
                    JsonArray out = new JsonArray();
                    for (JsonElement e : JsonParser.parseString(body).getAsJsonArray()) {
                        String url = str(e.getAsJsonObject(), "url");
                        JsonObject o = new JsonObject();
                        o.addProperty("url", url);
                        o.addProperty("deleted", store.media.remove(url.substring(url.lastIndexOf('/') + 1)) != null);
                        out.add(o);
                    }
                    return ok(out);
                }
            case "trigger_posts": {
                JsonObject req = JsonParser.parseString(body).getAsJsonObject();
                JsonObject r = store.record(num(req, "id"));
                if (r == null || num(r, "page_id") != pageId) throw notFound();
                r.addProperty("post_processed", true);
                JsonObject o = new JsonObject();
                o.add("id", r.get("id"));
                return ok(o);
            }
            default:
                throw notFound();
        }
    }

    private Reply mediaToken(JsonObject req) {
        JsonObject t = new JsonObject();
        long now = System.currentTimeMillis() / 1000;
        t.addProperty("MODIFIED_DATE", now);
        t.addProperty("CURRENT_DATE", now);
        t.addProperty("ACCESS_TOKEN", java.util.UUID.randomUUID().toString());
        t.add("location", req.get("location"));
        JsonObject o = new JsonObject();
        o.add("media_token", t);
        return ok(o);
    }

    private Reply privateCloudToken(JsonObject req) {
        JsonObject t = new JsonObject();
        t.addProperty("AUTH_TOKEN", java.util.UUID.randomUUID().toString());
        t.addProperty("STORAGE_URL", "");
        t.add("country", req.get("country"));
        t.add("region", req.get("region"));
        JsonObject o = new JsonObject();
        o.add("private_token", t);
        return ok(o);
    }

    private static JsonArray longs(long[] a) {
        JsonArray out = new JsonArray();
        for (long l : a) out.add(l);
        return out;
    }

    private static JsonArray byIds(List<JsonObject> rows, List<Long> ids) {
        JsonArray out = new JsonArray();
        for (JsonObject r : rows) if (ids.contains(num(r, "id"))) out.add(strip(r));
        return out;
    }

    private static JsonObject strip(JsonObject o) {
        JsonObject c = o.deepCopy();
        for (String k : HIDDEN) c.remove(k);
        return c;
    }

    private static Reply paged(JsonArray all, Map<String, String> form) {
        int offset = form.containsKey("offset") ? Integer.parseInt(form.get("offset")) : 0;
        int limit = form.containsKey("limit") ? Integer.parseInt(form.get("limit")) : all.size();
        JsonArray page = new JsonArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) page.add(all.get(i));
        return new Reply(200, page, all.size());
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body, null);
    }

    private static Store.ApiError notFound() {
        return new Store.ApiError(404, "error_message", "Not found");
    }
}
