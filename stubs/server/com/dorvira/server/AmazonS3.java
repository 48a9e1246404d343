// Replacement of Amazon S3, the outside service the app uploads its recordings to (the bucket
// R.string.amazon_s3_bucket_name, with the access key id R.string.amazon_s3_key), served by
// OutsideHosts. It keeps what is put in the bucket in memory, for as long as the server runs, and
// the backend replacement (Media) serves those objects as the recordings' video and still.
package com.dorvira.server;

import com.dorvira.server.OutsideHosts.Request;
import com.dorvira.server.OutsideHosts.Response;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AmazonS3 implements OutsideHosts.Service {
    /** The app's bucket, the only one there is. */
    static final String BUCKET = OutsideHosts.appString("amazon_s3_bucket_name");
    /** The access key id of the app's account. */
    static final String ACCESS_KEY_ID = OutsideHosts.appString("amazon_s3_key");

    private static final Pattern V2 = Pattern.compile("AWS ([^:]+):.+");
    private static final Pattern V4 = Pattern.compile("AWS4-HMAC-SHA256 .*Credential=([^/,\\s]+)/.+");

    /** What the running replacement holds, by object key; a new server starts empty. */
    private static volatile Map<String, StoredObject> sObjects = new ConcurrentHashMap<String, StoredObject>();

    static class StoredObject {
        final byte[] data;
        final String contentType;
        final String eTag;
        final Date lastModified = new Date();

        StoredObject(byte[] data, String contentType, String eTag) {
            this.data = data;
            this.contentType = contentType;
            this.eTag = eTag;
        }
    }

    AmazonS3() {
        sObjects = new ConcurrentHashMap<String, StoredObject>();
    }

    /** The bytes of the object with that key in the app's bucket, or null if none was put there. */
    public static byte[] object(String key) {
        StoredObject object = sObjects.get(key);
        return object == null ? null : object.data;
    }

    @Override
    public Response handle(Request r) throws Exception {
        // Virtual-hosted style (<bucket>.s3.amazonaws.com/<key>) or path style (s3.amazonaws.com/<bucket>/<key>).
        String bucket;
        String key;
        if (r.host.endsWith(".s3.amazonaws.com")) {
            bucket = r.host.substring(0, r.host.length() - ".s3.amazonaws.com".length());
            key = r.path.substring(1);
        } else {
            int slash = r.path.indexOf('/', 1);
            bucket = slash < 0 ? r.path.substring(1) : r.path.substring(1, slash);
            key = slash < 0 ? "" : r.path.substring(slash + 1);
        }
        String keyId = accessKeyId(r.header("Authorization"));
        if (keyId == null) {
            return error(403, "AccessDenied", "Anonymous access is forbidden for this operation");
        }
        if (!keyId.equals(ACCESS_KEY_ID)) {
            return error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.");
        }
        if (!bucket.equals(BUCKET)) {
            return error(404, "NoSuchBucket", "The specified bucket does not exist");
        }
        if (r.method.equals("PUT") && !key.isEmpty()) {
            return put(r, key);
        }
        return error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    /** A single-request upload: kept as sent, answered with its ETag (the hex MD5 of the body). */
    private Response put(Request r, String key) throws Exception {
        if (r.header("x-amz-copy-source") != null || r.queryParam("uploadId") != null) {
            return error(501, "NotImplemented", "Only single PUT uploads are served");
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(r.body);
        String contentMd5 = r.header("Content-MD5");
        if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(md5))) {
            return error(400, "BadDigest", "The Content-MD5 you specified did not match what we received.");
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : md5) {
            hex.append(String.format("%02x", b & 0xff));
        }
        String eTag = "\"" + hex + "\"";
        sObjects.put(key, new StoredObject(r.body, r.header("Content-Type"), eTag));
        return new Response(200, null, new byte[0])
                .header("x-amz-id-2", UUID.randomUUID().toString())
                .header("x-amz-request-id", requestId())
                .header("ETag", eTag)
                .header("Server", "AmazonS3");
    }

    /** The access key id that the request's signature (version 2 or 4) names, or null. */
    private static String accessKeyId(String authorization) {
        if (authorization == null) {
            return null;
        }
        Matcher matcher = V2.matcher(authorization);
        if (matcher.matches()) {
            return matcher.group(1);
        }
        matcher = V4.matcher(authorization);
        return matcher.matches() ? matcher.group(1) : null;
    }

    private static Response error(int status, String code, String message) {
        String requestId = requestId();
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId></Error>";
        return new Response(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8))
                .header("x-amz-request-id", requestId)
                .header("Server", "AmazonS3");
    }

    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase();
    }
}
