/*
 * Starts a local OSS and STS server before the Spring context loads and points the Aliyun SDK at
 * it through system properties. It then registers wjee.oss.aliyun.* settings for a private bucket
 * "priv" and a public bucket "pub" on that server's port. The autoconfigured AliOssClient is
 * exercised for STS tokens, uploads, metadata, URLs, downloads, host matching and image sizes.
 * Extra contexts built with SpringApplicationBuilder check setting validation, and a hand-built
 * AliSimpleOssClient repeats the same jobs. ETags are compared with the uppercase MD5 hex of the
 * uploaded bytes.
 */
package cn.melnorio.starter.oss;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.melnorio.commons.exception.BizException;
import cn.melnorio.commons.http.Requests;
import cn.melnorio.standin.OssStandIn;
import cn.melnorio.starter.oss.enums.DriverEnum;
import cn.melnorio.starter.oss.helper.ImageHelper;
import cn.melnorio.starter.oss.helper.OssHelper;
import cn.melnorio.starter.oss.output.ImageSizeOut;
import cn.melnorio.starter.oss.output.OssMetaOut;
import cn.melnorio.starter.oss.output.OssStsTokenOut;
import cn.melnorio.starter.oss.output.OssUrlOut;
import cn.melnorio.starter.oss.provider.aliyun.AliOssPolicyHelper;
import cn.melnorio.starter.oss.provider.aliyun.AliSimpleOssClient;
import cn.melnorio.starter.oss.provider.aliyun.AliSimpleOssConfig;
import cn.melnorio.starter.oss.service.ali.AliOssClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.DigestUtils;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * The default client as Spring Boot builds it from wjee.oss.aliyun.*, against the OSS and STS
 * stand-in: a private bucket "priv" and a public bucket "pub".
 */
@SpringBootTest(classes = OssStarterTest.App.class)
class OssStarterTest {
    static final OssStandIn STAND_IN = new OssStandIn("test-ak", List.of("pub"));
    static final String URL = "http://127.0.0.1:" + start();

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Autowired
    private AliOssClient client;

    /**
     * The port returned by start becomes the base of URL. The IOException is rethrown unchecked
     * because a static initialiser cannot throw checked exceptions.
     */
    static int start() {
        try {
            int port = STAND_IN.start(0);
            // Both properties are set before any context or SDK client exists, so the SDK's STS
            // calls are sent to the local server's port.
            System.setProperty("aliyuncs.sdk.httpclient", "cn.melnorio.standin.StsStandInHttpClient");
            System.setProperty("sts.stand-in.url", "http://127.0.0.1:" + port);
            return port;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new map is built on each call, so a test can change its own copy for one extra context
     * without touching the settings of the shared context.
     */
    static Map<String, Object> settings() {
        Map<String, Object> settings = new HashMap<>();
        String prefix = "wjee.oss.aliyun.";
        settings.put(prefix + "auth.access-key", "test-ak");
        settings.put(prefix + "auth.access-secret", "test-sk");
        settings.put(prefix + "auth.sts-role-arn", "acs:ram::1:role/oss");
        settings.put(prefix + "auth.sts-role-session-name", "test");
        // Both buckets get endpoint auto-detection off, URL as internet endpoint and URL +
        // "/internal" as internal endpoint. The private-bucket key maps to the name priv and the
        // other to pub.
        for (String bucket : new String[]{"private-bucket", "public-bucket"}) {
            settings.put(prefix + bucket + ".enabled", "true");
            settings.put(prefix + bucket + ".name", bucket.startsWith("private") ? "priv" : "pub");
            settings.put(prefix + bucket + ".auto-endpoint", "false");
            settings.put(prefix + bucket + ".internet-endpoint", URL);
            settings.put(prefix + bucket + ".internal-endpoint", URL + "/internal");
        }
        // Only the public bucket gets a native URL and a domain, so its access URLs use the
        // domain. other-url gives the private bucket an extra host that isMatch accepts.
        settings.put(prefix + "public-bucket.oss-native-url", URL + "/pub");
        settings.put(prefix + "public-bucket.domain-url", "http://cdn.example.test");
        settings.put(prefix + "private-bucket.other-url", "https://old.example.test");
        return settings;
    }

    @DynamicPropertySource
    static void register(DynamicPropertyRegistry registry) {
        settings().forEach((name, value) -> registry.add(name, () -> value));
    }

    @AfterAll
    static void stop() {
        STAND_IN.stop();
    }

    /**
     * Encodes a blank RGB image of the given size as PNG, so the image tests know the exact width,
     * height and byte count.
     */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static String md5(byte[] bytes) {
        // The server's ETag is uppercase MD5 hex, so the expected value is uppercased to compare.
        return DigestUtils.md5DigestAsHex(bytes).toUpperCase();
    }

    @Test
    void loadsTheDefaultClientAndValidatesSettings(@TempDir File dir) throws Exception {
        assertThat(OssHelper.getDefaultAliOssClient()).isSameAs(client);
        assertThat(client.getPrivateBucket().getName()).isEqualTo("priv");

        // Each broken copy starts in its own context, and the failure surfaces as the root cause
        // of startup. A blank access key gives the BizException saying the AliOss key must not be
        // empty. Disabling both buckets gives the missing-bucket message.
        Map<String, Object> blankKey = settings();
        blankKey.put("wjee.oss.aliyun.auth.access-key", " ");
        assertThatThrownBy(() -> new SpringApplicationBuilder(App.class).properties(blankKey).run().close())
                .hasRootCauseInstanceOf(BizException.class).hasRootCauseMessage("AliOss密钥信息不能空");
        Map<String, Object> noBucket = settings();
        noBucket.put("wjee.oss.aliyun.private-bucket.enabled", "false");
        noBucket.put("wjee.oss.aliyun.public-bucket.enabled", "false");
        assertThatThrownBy(() -> new SpringApplicationBuilder(App.class).properties(noBucket).run().close())
                .hasRootCauseMessage("Bucket实例缺失");

        // Only the private bucket: operations without a token ask for that bucket's token.
        Map<String, Object> privateOnly = settings();
        privateOnly.put("wjee.oss.aliyun.public-bucket.enabled", "false");
        // try-with-resources closes the extra context. With only the private bucket enabled, calls
        // without a token still upload, read metadata, give a fetchable signed URL and download.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class).properties(privateOnly).run()) {
            AliOssClient privateClient = context.getBean(AliOssClient.class);
            byte[] bytes = "private only".getBytes(StandardCharsets.UTF_8);
            // A private access URL is signed, so after the object path it continues with a query
            // string.
            assertThat(privateClient.upload(true, "only/a.txt", bytes).getAccessUrl()).startsWith(URL + "/priv/only/a.txt?");
            assertThat(privateClient.getMeta(true, "only/a.txt").getETag()).isEqualTo(md5(bytes));
            assertThat(Requests.get(privateClient.getUrl(true, "only/a.txt").getAccessUrl())).isEqualTo("private only");
            File file = new File(dir, "only.txt");
            assertThat(privateClient.download(true, "only/a.txt", file)).isEqualTo(md5(bytes));
        }
    }

    @Test
    void issuesStsTokensWithAndWithoutPolicy() {
        // true selects the private bucket. The endpoints echo the configured URL and its /internal
        // variant.
        OssStsTokenOut token = client.getStsToken(true);
        assertThat(token.getAccessKey()).startsWith("STS.");
        assertThat(token.getSecurityToken()).isNotBlank();
        assertThat(token.getEndPoint()).isEqualTo(URL);
        assertThat(token.getInternalEndPoint()).isEqualTo(URL + "/internal");
        assertThat(token.getBucketName()).isEqualTo("priv");
        assertThat(token.getRegion()).isEqualTo("oss-cn-shanghai");
        OssStsTokenOut publicToken = client.getStsToken(false);
        assertThat(publicToken.getBucketName()).isEqualTo("pub");
        assertThat(publicToken.getDomain()).isEqualTo("http://cdn.example.test");
        // Each request gets its own security token, so the private and public tokens differ.
        assertThat(publicToken.getSecurityToken()).isNotEqualTo(token.getSecurityToken());

        // A path-strict policy limits the token to the docs prefix of priv. An upload under other/
        // reports success = false instead of throwing.
        OssStsTokenOut docsOnly = client.getStsToken(true, AliOssPolicyHelper.getPathStrictPolicy("priv", "docs"));
        byte[] bytes = "policy".getBytes(StandardCharsets.UTF_8);
        assertThat(client.upload(docsOnly, true, "docs/a.txt", bytes).isSuccess()).isTrue();
        assertThat(client.upload(docsOnly, true, "other/a.txt", bytes).isSuccess()).isFalse();
    }

    @Test
    void uploadsFromBytesAndStreams() {
        byte[] bytes = "hello oss".getBytes(StandardCharsets.UTF_8);
        // For the public bucket the access URL is the domain plus the key, while the native URL
        // uses the bucket's native URL.
        OssMetaOut fromBytes = client.upload(false, "up/bytes.txt", bytes);
        assertThat(fromBytes.isSuccess()).isTrue();
        assertThat(fromBytes.getETag()).isEqualTo(md5(bytes));
        assertThat(fromBytes.getAccessUrl()).isEqualTo("http://cdn.example.test/up/bytes.txt");
        assertThat(fromBytes.getOssNativeUrl()).isEqualTo(URL + "/pub/up/bytes.txt");

        OssMetaOut withToken = client.upload(client.getStsToken(true), true, "up/stream.txt", new ByteArrayInputStream(bytes));
        assertThat(withToken.isSuccess()).isTrue();
        // With a private-bucket token the access URL is the signed native URL, identical to
        // ossNativeUrl.
        assertThat(withToken.getAccessUrl()).startsWith(URL + "/priv/up/stream.txt?").isEqualTo(withToken.getOssNativeUrl());
        assertThat(client.upload(true, "up/stream2.txt", new ByteArrayInputStream(bytes)).getETag()).isEqualTo(md5(bytes));

        // A blank key and null bytes both give success = false rather than an exception.
        assertThat(client.upload(false, " ", bytes).isSuccess()).isFalse();
        assertThat(client.upload(false, "up/null.txt", (byte[]) null).isSuccess()).isFalse();
    }

    @Test
    void readsMetaOfStoredAndMissingObjects() {
        byte[] bytes = "meta".getBytes(StandardCharsets.UTF_8);
        client.upload(true, "meta/a.txt", bytes);
        OssMetaOut meta = client.getMeta(true, "meta/a.txt");
        assertThat(meta.isSuccess()).isTrue();
        assertThat(meta.getETag()).isEqualTo(md5(bytes));
        assertThat(meta.getAccessUrl()).startsWith(URL + "/priv/meta/a.txt?");
        // A missing object gives success = false rather than an exception.
        assertThat(client.getMeta(true, "meta/missing.txt").isSuccess()).isFalse();
    }

    @Test
    void givesPublicAndSignedUrls() throws Exception {
        OssUrlOut withDomain = client.getUrl(false, "a.png");
        assertThat(withDomain.getAccessUrl()).isEqualTo("http://cdn.example.test/a.png");
        assertThat(withDomain.getOssNativeUrl()).isEqualTo(URL + "/pub/a.png");
        String domain = client.getPublicBucket().getDomainUrl();
        String nativeUrl = client.getPublicBucket().getOssNativeUrl();
        try {
            // The client bean is shared with other tests, so the changed settings are restored in
            // finally. With no domain and no native URL, the native URL is built from the bucket
            // name and region, and the access URL falls back to it.
            client.getPublicBucket().setDomainUrl(null).setOssNativeUrl(null);
            OssUrlOut bare = client.getUrl(false, "a.png");
            assertThat(bare.getOssNativeUrl()).isEqualTo("https://pub.oss-cn-shanghai.aliyuncs.com/a.png");
            assertThat(bare.getAccessUrl()).isEqualTo(bare.getOssNativeUrl());
        } finally {
            client.getPublicBucket().setDomainUrl(domain).setOssNativeUrl(nativeUrl);
        }

        client.upload(true, "signed/a.txt", "signed".getBytes(StandardCharsets.UTF_8));
        OssUrlOut signed = client.getUrl(true, "signed/a.txt");
        assertThat(signed.isSuccess()).isTrue();
        // Expires is in epoch seconds. A value 590 to 600 seconds ahead means a signed URL lasts
        // up to 600 seconds, with 10 seconds of slack for time spent in the test.
        long expires = Long.parseLong(UriComponentsBuilder.fromUri(URI.create(signed.getAccessUrl())).build().getQueryParams().getFirst("Expires"));
        assertThat(expires - System.currentTimeMillis() / 1000).isBetween(590L, 600L);
        assertThat(Requests.get(signed.getAccessUrl())).isEqualTo("signed");
        // The same object requested without a signature is refused with 403, which shows the
        // bucket is private.
        assertThatThrownBy(() -> Requests.get(URL + "/priv/signed/a.txt")).hasMessageContaining("403");
    }

    @Test
    void downloadsStoredBytes(@TempDir File dir) throws IOException {
        byte[] bytes = "download me".getBytes(StandardCharsets.UTF_8);
        client.upload(true, "down/a.txt", bytes);
        File file = new File(dir, "a.txt");
        // download returns the MD5 hex of the stored bytes and writes them to the file.
        assertThat(client.download(true, "down/a.txt", file)).isEqualTo(md5(bytes));
        assertThat(Files.readAllBytes(file.toPath())).isEqualTo(bytes);
    }

    @Test
    void describesBucketsDriverAndDomains() {
        assertThat(client.getBucket(false).getOssNativeUrl()).isEqualTo(URL + "/pub");
        assertThat(client.getBucket(false).isPrivateBucket()).isFalse();
        assertThat(client.getBucket(true).isPrivateBucket()).isTrue();
        assertThat(client.getDriver()).isEqualTo(DriverEnum.ALI_YUN);
        // The domain was configured with http but matches under https, so the scheme does not need
        // to match. The native URL and other-url hosts also match, while an unknown host does not.
        assertThat(client.isMatch("https://cdn.example.test/x.png")).isTrue();
        assertThat(client.isMatch(URL + "/pub/x.png")).isTrue();
        assertThat(client.isMatch("https://old.example.test/x.png")).isTrue();
        assertThat(client.isMatch("https://other.example.test/x.png")).isFalse();
        // A disabled public bucket makes getBucket(false) throw BizException. It is re-enabled in
        // finally because the bean is shared.
        client.getPublicBucket().setEnabled(false);
        try {
            assertThatThrownBy(() -> client.getBucket(false)).isInstanceOf(BizException.class);
        } finally {
            client.getPublicBucket().setEnabled(true);
        }
    }

    @Test
    void readsImageSizes() throws IOException {
        // A 20×10 PNG is uploaded publicly. Its byte size, the format "png" and the driver code
        // "oss" come back, and the QI_NIU driver still reads the width from this URL.
        byte[] png = png(20, 10);
        String url = client.upload(false, "img/pic.png", png).getOssNativeUrl();
        ImageSizeOut size = client.getImageSize(url);
        assertThat(size.getWidth()).isEqualTo(20);
        assertThat(size.getHeight()).isEqualTo(10);
        assertThat(size.getSize()).isEqualTo(png.length);
        assertThat(size.getFormat()).isEqualTo("png");
        assertThat(size.getDriver()).isEqualTo("oss");
        assertThat(ImageHelper.getImageSize(DriverEnum.QI_NIU, url).getWidth()).isEqualTo(20);

        // Keys containing Chinese characters and a space, and a URL with a query string, still
        // resolve to the stored images. A missing object and an ftp URL both give null rather than
        // throwing.
        client.upload(false, "img/图片 空格.png", png(7, 5));
        client.upload(false, "img/图片.png", png(3, 4));
        assertThat(ImageHelper.getImageSize(DriverEnum.ALI_YUN, URL + "/pub/img/图片 空格.png").getWidth()).isEqualTo(7);
        assertThat(ImageHelper.getImageSize(DriverEnum.ALI_YUN, URL + "/pub/img/图片.png?x=1").getHeight()).isEqualTo(4);
        assertThat(client.getImageSize(URL + "/pub/img/missing.png")).isNull();
        assertThat(client.getImageSize("ftp://host/a.png")).isNull();
    }

    /**
     * Builds the single-bucket client by hand: auto-detection off, URL as endpoint, URL + "/" +
     * bucket as native URL and one other URL. validate() runs before use, so bad settings fail
     * here.
     */
    static AliSimpleOssClient simpleClient(String accessKey, String bucket, boolean privateBucket) {
        AliSimpleOssClient simple = new AliSimpleOssClient();
        simple.getAuth().setAccessKey(accessKey);
        simple.getAuth().setAccessSecret("test-sk");
        simple.getAuth().setStsRoleArn("acs:ram::1:role/oss");
        simple.getAuth().setStsRoleSessionName("simple");
        simple.setBucket(new AliSimpleOssConfig.BucketConfigV2().setName(bucket).setPrivateBucket(privateBucket)
                .setAutoEndpoint(false).setInternetEndpoint(URL).setOssNativeUrl(URL + "/" + bucket)
                .setOtherUrl(Collections.singletonList("https://old.example.test")));
        simple.validate();
        return simple;
    }

    @Test
    void simpleClientDoesTheSameJobs(@TempDir File dir) throws Exception {
        // The private simple client does the same jobs as the bean. The upload's access URL is
        // fetchable, and download returns metadata whose ETag matches.
        AliSimpleOssClient priv = simpleClient("test-ak", "priv", true);
        assertThat(priv.getStsToken().getBucketName()).isEqualTo("priv");
        byte[] bytes = "simple".getBytes(StandardCharsets.UTF_8);
        OssMetaOut uploaded = priv.upload("simple/a.txt", new ByteArrayInputStream(bytes));
        assertThat(uploaded.getETag()).isEqualTo(md5(bytes));
        assertThat(Requests.get(uploaded.getAccessUrl())).isEqualTo("simple");
        assertThat(priv.getMeta("simple/a.txt").getETag()).isEqualTo(md5(bytes));
        assertThat(priv.getMeta("simple/missing.txt").isSuccess()).isFalse();
        File file = new File(dir, "a.txt");
        assertThat(priv.download("simple/a.txt", file).getETag()).isEqualTo(md5(bytes));
        assertThat(Files.readAllBytes(file.toPath())).isEqualTo(bytes);
        assertThat(priv.getBucketInfo().isPrivateBucket()).isTrue();
        assertThat(priv.isMatch("https://old.example.test/a.png")).isTrue();
        assertThat(priv.isMatch("https://new.example.test/a.png")).isFalse();
        assertThat(priv.getDriver()).isEqualTo(DriverEnum.ALI_YUN);

        // For a public bucket the access URL is the native URL. Clearing the native URL makes it
        // fall back to an address built from the bucket name and region.
        AliSimpleOssClient pub = simpleClient("test-ak", "pub", false);
        pub.upload("simple/p.png", new ByteArrayInputStream(png(9, 8)));
        OssUrlOut url = pub.getUrl("simple/p.png");
        assertThat(url.getAccessUrl()).isEqualTo(URL + "/pub/simple/p.png");
        assertThat(pub.getImgSize(url.getAccessUrl()).getWidth()).isEqualTo(9);
        pub.getBucket().setOssNativeUrl(null);
        assertThat(pub.getUrl("simple/p.png").getOssNativeUrl()).isEqualTo("https://pub.oss-cn-shanghai.aliyuncs.com/simple/p.png");

        // The server does not accept "wrong-ak". getStsToken then returns null, while upload
        // throws BizException.
        AliSimpleOssClient unknownKey = simpleClient("wrong-ak", "priv", true);
        assertThat(unknownKey.getStsToken()).isNull();
        assertThatThrownBy(() -> unknownKey.upload("simple/b.txt", new ByteArrayInputStream(bytes))).isInstanceOf(BizException.class);
    }

    @Test
    void looksUpDrivers() {
        // Driver codes match regardless of case, since both "OSS" and "oss" give ALI_YUN. A null
        // code gives null.
        assertThat(DriverEnum.getByDriverCode("OSS")).isEqualTo(DriverEnum.ALI_YUN);
        assertThat(DriverEnum.getByDriverCode("qiniu")).isEqualTo(DriverEnum.QI_NIU);
        assertThat(DriverEnum.getByDriverCode(null)).isNull();
        assertThat(DriverEnum.isQiNiu("oss")).isFalse();
        assertThat(DriverEnum.isAliYun("oss")).isTrue();
    }
}
