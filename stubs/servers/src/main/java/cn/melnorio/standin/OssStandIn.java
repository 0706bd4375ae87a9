/*
 * Stand-in for Aliyun OSS and STS, which cannot be reached here: one small HTTP server holding
 * objects in memory. After the build:
 *
 *   java -Doss.port=9000 -Doss.access-key=AK -Doss.public-buckets=pub \
 *        -cp stubs/servers/target/classes cn.melnorio.standin.OssStandIn
 *
 * STS: AssumeRole at "/", for the access key it was started with, issues fresh temporary
 * credentials. OSS: path-style /bucket/key PUT, HEAD and GET, for the credentials it issued, or
 * signed URLs carrying them; anonymous reads only in the public buckets. GET with
 * ?x-oss-process=image/info or ?imageInfo answers the size of a stored image.
 */
package cn.melnorio.standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class OssStandIn extends StandInServer {

    private static final Pattern RESOURCE = Pattern.compile("\"acs:oss:\\*:\\*:([^\"]+)\"");

    /** Temporary credentials issued by AssumeRole; resources empty when no policy was sent. */
    private record Token(String accessKeyId, Instant expiration, List<Pattern> resources) {
    }

    private record StoredObject(byte[] bytes, String contentType, String eTag, Instant lastModified) {
    }

    private final String accessKey;
    private final List<String> publicBuckets;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    public OssStandIn(String accessKey, List<String> publicBuckets) {
        this.accessKey = accessKey;
        this.publicBuckets = publicBuckets;
    }

    public static void main(String[] args) throws IOException {
        OssStandIn standIn = new OssStandIn(System.getProperty("oss.access-key", "test-access-key"),
                Arrays.asList(System.getProperty("oss.public-buckets", "").split(",")));
        int port = standIn.start(Integer.parseInt(System.getProperty("oss.port", "9000")));
        System.out.println("OSS and STS stand-in on http://127.0.0.1:" + port);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        if ("/".equals(path) && "AssumeRole".equals(query.get("Action"))) {
            assumeRole(exchange, query);
            return;
        }
        int slash = path.indexOf('/', 1);
        // A request for a bucket itself, such as a listing at /bucket/, gets 400 here, whereas OSS
        // answers bucket-level requests like listing objects.
        if (slash < 0 || slash == path.length() - 1) {
            ossError(exchange, 400, "InvalidArgument", "Only objects at /bucket/key are served.");
            return;
        }
        String bucket = path.substring(1, slash);
        String key = path.substring(slash + 1);
        String denied = authorize(exchange, query, bucket, key);
        if (denied != null) {
            ossError(exchange, 403, denied.substring(0, denied.indexOf(':')), denied.substring(denied.indexOf(':') + 2));
            return;
        }
        String method = exchange.getRequestMethod();
        if ("PUT".equals(method)) {
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            StoredObject object = new StoredObject(bytes, contentType != null ? contentType : "application/octet-stream", md5(bytes), Instant.now());
            objects.put(path, object);
            exchange.getResponseHeaders().add("ETag", "\"" + object.eTag() + "\"");
            send(exchange, 200, null, new byte[0]);
            return;
        }
        StoredObject object = objects.get(path);
        if (object == null) {
            ossError(exchange, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        if ("HEAD".equals(method)) {
            objectHeaders(exchange, object);
            exchange.sendResponseHeaders(200, -1);
        } else if ("image/info".equals(query.get("x-oss-process")) || query.containsKey("imageInfo")) {
            imageInfo(exchange, object, query.containsKey("imageInfo"));
        } else {
            objectHeaders(exchange, object);
            send(exchange, 200, null, object.bytes());
        }
    }

    private void assumeRole(HttpExchange exchange, Map<String, String> query) throws IOException {
        String requestId = UUID.randomUUID().toString();
        // Only AccessKeyId is compared, and the request signature is never verified, unlike STS,
        // which rejects a request whose signature does not match.
        if (!accessKey.equals(query.get("AccessKeyId"))) {
            send(exchange, 404, "application/json", ("{\"RequestId\":\"" + requestId + "\",\"Code\":\"InvalidAccessKeyId.NotFound\","
                    + "\"Message\":\"Specified access key is not found.\"}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Any DurationSeconds is taken as given, whereas STS refuses values below 900 seconds.
        long seconds = Long.parseLong(query.getOrDefault("DurationSeconds", "3600"));
        Instant expiration = Instant.now().plusSeconds(seconds).truncatedTo(ChronoUnit.SECONDS);
        List<Pattern> resources = query.containsKey("Policy") ? resources(query.get("Policy")) : List.of();
        String temporaryKey = "STS." + UUID.randomUUID().toString().replace("-", "");
        String securityToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        tokens.put(securityToken, new Token(temporaryKey, expiration, resources));
        String json = "{\"RequestId\":\"" + requestId + "\","
                + "\"AssumedRoleUser\":{\"Arn\":\"" + query.get("RoleArn") + "/" + query.get("RoleSessionName") + "\"},"
                + "\"Credentials\":{\"AccessKeyId\":\"" + temporaryKey + "\",\"AccessKeySecret\":\"" + UUID.randomUUID() + "\","
                + "\"SecurityToken\":\"" + securityToken + "\",\"Expiration\":\"" + expiration + "\"}}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The Resource entries of a policy, as patterns over bucket/key.
     */
    private static List<Pattern> resources(String policy) {
        // Only Resource entries of the acs:oss:*:*: form are read, while Effect and Action are
        // ignored, so a Deny statement's resource is allowed here, unlike STS policy evaluation.
        Matcher matcher = RESOURCE.matcher(policy);
        List<Pattern> patterns = new java.util.ArrayList<>();
        while (matcher.find()) {
            patterns.add(Pattern.compile(Arrays.stream(matcher.group(1).split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"))));
        }
        return patterns;
    }

    /**
     * Null when the request may go on, else "Code: message" of the refusal.
     */
    private String authorize(HttpExchange exchange, Map<String, String> query, String bucket, String key) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String accessKeyId;
        String securityToken;
        if (authorization != null && authorization.startsWith("OSS ")) {
            // The signature after the last colon is never checked, only the key id before it and
            // the security token, whereas OSS recomputes and compares the signature.
            accessKeyId = authorization.substring(4, authorization.lastIndexOf(':'));
            securityToken = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        } else if (query.containsKey("OSSAccessKeyId")) {
            if (Long.parseLong(query.getOrDefault("Expires", "0")) < Instant.now().getEpochSecond()) {
                return "AccessDenied: Request has expired.";
            }
            // The Signature parameter of a signed URL is ignored; only Expires, the key id and
            // security-token are checked.
            accessKeyId = query.get("OSSAccessKeyId");
            securityToken = query.get("security-token");
        } else {
            boolean read = "GET".equals(exchange.getRequestMethod()) || "HEAD".equals(exchange.getRequestMethod());
            return read && publicBuckets.contains(bucket) ? null : "AccessDenied: You have no right to access this object.";
        }
        Token token = securityToken != null ? tokens.get(securityToken) : null;
        if (token == null || !token.accessKeyId().equals(accessKeyId)) {
            return "InvalidAccessKeyId: The OSS Access Key Id you provided does not exist in our records.";
        }
        if (token.expiration().isBefore(Instant.now())) {
            return "SecurityTokenExpired: The security token you provided has expired.";
        }
        String resource = bucket + "/" + key;
        if (!token.resources().isEmpty() && token.resources().stream().noneMatch(p -> p.matcher(resource).matches())) {
            return "AccessDenied: The bucket POLICY you provided does not allow this request.";
        }
        return null;
    }

    private void imageInfo(HttpExchange exchange, StoredObject object, boolean flat) throws IOException {
        try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(object.bytes()))) {
            ImageReader reader = ImageIO.getImageReaders(input).next();
            reader.setInput(input);
            BufferedImage image = reader.read(0);
            String format = reader.getFormatName().toLowerCase();
            int width = image.getWidth();
            int height = image.getHeight();
            int size = object.bytes().length;
            String json = flat
                    ? "{\"format\":\"" + format + "\",\"width\":" + width + ",\"height\":" + height + ",\"size\":" + size + "}"
                    : "{\"FileSize\":{\"value\":\"" + size + "\"},\"Format\":{\"value\":\"" + format + "\"},"
                    + "\"ImageHeight\":{\"value\":\"" + height + "\"},\"ImageWidth\":{\"value\":\"" + width + "\"}}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | IOException e) {
            ossError(exchange, 400, "BadRequest", "The object is not an image.");
        }
    }

    private static void objectHeaders(HttpExchange exchange, StoredObject object) {
        exchange.getResponseHeaders().add("ETag", "\"" + object.eTag() + "\"");
        exchange.getResponseHeaders().add("Content-Type", object.contentType());
        exchange.getResponseHeaders().add("Last-Modified", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME
                .format(object.lastModified().atZone(java.time.ZoneOffset.UTC)));
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().add("Content-Length", String.valueOf(object.bytes().length));
        }
    }

    private static void ossError(HttpExchange exchange, int status, String code, String message) throws IOException {
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + UUID.randomUUID() + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n";
        send(exchange, status, "application/xml", "HEAD".equals(exchange.getRequestMethod()) ? null : xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
