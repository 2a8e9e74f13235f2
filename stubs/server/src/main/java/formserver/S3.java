/*
 * Stand-in for Amazon S3 (not reachable here), for the app's support upload and download: the
 * path-style calls its S3 client makes (PUT object, GET object, GET bucket listing with
 * prefix and delimiter), objects kept in memory, seeded from "s3" in seed.json
 * ("bucket/key": base64). ETags are the MD5 of the content, which the client checks.
 */
package formserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public final class S3 {

    /** An answer: HTTP status, headers and body. */
    static final class Reply {
        final int status;
        final Map<String, String> headers = new TreeMap<>();
        final byte[] body;

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /** "bucket/key" to content. */
    private final Map<String, byte[]> objects = new TreeMap<>();
    private final Map<String, Date> modified = new TreeMap<>();

    S3(String seedJson) {
        JsonObject seed = JsonParser.parseString(seedJson).getAsJsonObject();
        if (seed.has("s3")) seed.getAsJsonObject("s3").entrySet().forEach(o ->
                put(o.getKey(), Base64.getDecoder().decode(o.getValue().getAsString())));
    }

    /** The content of "bucket/key", or null. */
    public synchronized byte[] object(String path) {
        return objects.get(path);
    }

    /** The stored "bucket/key" paths. */
    public synchronized Set<String> paths() {
        return new TreeSet<>(objects.keySet());
    }

    private synchronized void put(String path, byte[] data) {
        objects.put(path, data);
        modified.put(path, new Date());
    }

    /**
     * path: the decoded request path without its leading slash ("bucket/key" or "bucket/");
     * query: decoded parameters; streaming: the body is in aws-chunked encoding.
     */
    synchronized Reply handle(String method, String path, Map<String, String> query, byte[] body, boolean streaming) throws Exception {
        // Requests are served with no signature check, while Amazon S3 rejects unsigned or wrongly
        // signed calls with 403.
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        // Listing ignores list-type and continuation parameters and always answers in the version
        // 1 ListBucketResult form. Any bucket name gives a 200 listing here, even one with nothing
        // stored, while Amazon S3 answers NoSuchBucket for a bucket that does not exist.
        if (method.equals("GET") && key.isEmpty()) return list(bucket, query.getOrDefault("prefix", ""), query.get("delimiter"));
        if (method.equals("PUT") && !key.isEmpty()) {
            byte[] data = streaming ? unchunk(body) : body;
            put(path, data);
            Reply r = new Reply(200, new byte[0]);
            r.headers.put("ETag", etag(data));
            return r;
        }
        if (method.equals("GET") && !key.isEmpty()) {
            byte[] data = objects.get(path);
            if (data == null) return error(404, "NoSuchKey", "The specified key does not exist.");
            Reply r = new Reply(200, data);
            r.headers.put("ETag", etag(data));
            r.headers.put("Last-Modified", date("EEE, dd MMM yyyy HH:mm:ss 'GMT'", modified.get(path)));
            return r;
        }
        // HEAD, DELETE and other calls end here with 405, though Amazon S3 supports them.
        return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    /** ListObjects: keys under the prefix; with a delimiter, deeper keys fold into common prefixes. */
    private Reply list(String bucket, String prefix, String delimiter) {
        StringBuilder contents = new StringBuilder();
        Set<String> common = new TreeSet<>();
        for (Map.Entry<String, byte[]> o : objects.entrySet()) {
            if (!o.getKey().startsWith(bucket + "/")) continue;
            String key = o.getKey().substring(bucket.length() + 1);
            if (!key.startsWith(prefix)) continue;
            int cut = delimiter == null || delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            if (cut >= 0) {
                common.add(key.substring(0, cut + delimiter.length()));
                continue;
            }
            contents.append("<Contents><Key>").append(xml(key)).append("</Key><LastModified>")
                    .append(date("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", modified.get(o.getKey()))).append("</LastModified><ETag>")
                    .append(xml(etag(o.getValue()))).append("</ETag><Size>").append(o.getValue().length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name>").append(xml(bucket))
                .append("</Name><Prefix>").append(xml(prefix)).append("</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys>");
        if (delimiter != null) out.append("<Delimiter>").append(xml(delimiter)).append("</Delimiter>");
        // IsTruncated is always false and every matching key is listed, unlike Amazon S3, which
        // stops at MaxKeys and then sets IsTruncated to true.
        out.append("<IsTruncated>false</IsTruncated>").append(contents);
        for (String p : common) out.append("<CommonPrefixes><Prefix>").append(xml(p)).append("</Prefix></CommonPrefixes>");
        out.append("</ListBucketResult>");
        return new Reply(200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply error(int status, String code, String message) {
        return new Reply(status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>"
                + message + "</Message></Error>").getBytes(StandardCharsets.UTF_8));
    }

    /** aws-chunked: "size-hex;chunk-signature=...\r\n" data "\r\n", up to a chunk of size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        // Chunk signatures are skipped here, not verified as Amazon S3 does.
        while (i < body.length) {
            int eol = i;
            while (body[eol] != '\r') eol++;
            String header = new String(body, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String date(String pattern, Date d) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, java.util.Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
