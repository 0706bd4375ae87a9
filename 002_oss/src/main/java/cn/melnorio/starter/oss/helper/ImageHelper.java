/*
 * Reads an image's width, height, size and format from the storage provider's image-info endpoint,
 * chosen by the driver. getImageSizeTryOnFail checks the URL and rewrites its path into an encoded
 * form with handleUrl, which falls back to handleUrlAgain when java.net.URI rejects the string. It
 * then calls getImageSizeInvoke, which strips the query, appends the provider's info suffix,
 * fetches the reply through doMustJsonGet and parses the JSON. Errors in rewriting, requesting or
 * parsing are caught and become null or the unchanged URL rather than exceptions. When retrying is
 * allowed and the rewrite changed the URL, the unrewritten URL is tried once more.
 */
package cn.melnorio.starter.oss.helper;

import cn.melnorio.commons.collection.CollectionUtils;
import cn.melnorio.commons.crypto.EncodeUtils;
import cn.melnorio.commons.extra.lang.JacksonUtils;
import cn.melnorio.commons.http.Requests;
import cn.melnorio.commons.lang.StringUtils;
import cn.melnorio.starter.oss.enums.DriverEnum;
import cn.melnorio.starter.oss.output.ImageSizeOut;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 图片处理
 *
 */
public class ImageHelper {
    private static final Logger log = LoggerFactory.getLogger(ImageHelper.class);

    /**
     * 获取图片宽度高度
     *
     * @param url
     * @param driver
     * @return
     */
    public static ImageSizeOut getImageSize(DriverEnum driver, String url) {
        //不重试
        return getImageSizeTryOnFail(driver, url, false);
    }

    /**
     * 获取图片宽度高度
     *
     * @param url
     * @param driver
     * @return
     */
    public static ImageSizeOut getImageSizeTryOnFail(DriverEnum driver, String url, boolean tryWhenFail) {
        // A null driver, a blank URL or any scheme other than http or https all give null before
        // any request is made.
        if (driver == null) {
            return null;
        }
        if (StringUtils.isBlank(url)) {
            return null;
        }
        if (!StringUtils.startsWith(url, "https://") && !StringUtils.startsWith(url, "http://")) {
            return null;
        }
        // The rewritten URL goes first because a raw path with spaces or non-ASCII characters may
        // not work as a request URL; each path segment is passed through EncodeUtils.urlEncode.
        String treatedUrl = handleUrl(url);
        //第一次调用
        ImageSizeOut imageSizeOut = getImageSizeInvoke(driver, treatedUrl);
        if (imageSizeOut != null) {
            return imageSizeOut;
        }
        // Without retry, a failed first call is final.
        if (!tryWhenFail) {
            return null;
        }
        //未处理时参数相同，属于第2次调用结果一样，无意义
        if (StringUtils.equals(url, treatedUrl)) {
            return null;
        }
        //对齐处理，进行第2次调用
        return getImageSizeInvoke(driver, url);
    }

    /**
     * 处理形如 {@encodeUrl}的字符串
     *
     * <p>
     * 链接可能包含中文，或者空格（URI不合法）
     *
     * @param url
     * @return
     */
    private static String handleUrl(String url) {
        try {
            //组成url
            //java.net.URI支持国际化，支持中文
            URI uri = new URI(url);
            //主机不包含中文，组成时需要原样，故不处理
            String host = uri.getHost();
            int port = uri.getPort();
            String scheme = uri.getScheme();
            //path 可能包含中文
            String path = uri.getPath();
            // getPath returns the decoded path, so a segment already written as %20 is decoded
            // here and then encoded once, not encoded twice.
            String[] split = StringUtils.split(path, "/");
            // When splitting yields no segments, for example for an empty path, the input is
            // returned unchanged.
            if (split.length < 1) {
                return url;
            }
            //待处理
            StringBuilder buffer = new StringBuilder();
            for (String tempSegment : split) {
                if (StringUtils.isBlank(tempSegment)) {
                    continue;
                }
                buffer.append("/").append(EncodeUtils.urlEncode(tempSegment));
            }
            String segmentEncStr = buffer.toString();
            // getPort gives -1 when the URL names no port, and in that case no colon or port is
            // written.
            return scheme + "://" + host + (port == -1 ? "" : ":" + port) + segmentEncStr;
        } catch (Exception e) {
            // new URI throws for strings it rejects, such as one containing a raw space; the
            // string-based fallback then takes over.
            return handleUrlAgain(url);
        }
    }

    /**
     * 处理形如 {@encodeUrl}的字符串
     * <p>
     * url只支持ASCII字符
     * <p>
     * 降级处理
     *
     * @param url
     * @return
     */
    private static String handleUrlAgain(String url) {
        // Works on the raw string: it keeps the scheme and the host, drops the query, and runs
        // each non-blank path segment through EncodeUtils.urlDecodeRecursive and then
        // EncodeUtils.urlEncode.
        try {
            String prefix;
            if (StringUtils.startsWith(url, "https://")) {
                prefix = "https://";
            } else if (StringUtils.startsWith(url, "http://")) {
                prefix = "http://";
            } else {
                return url;
            }
            //前缀之后，后缀之前
            int indexOfParams = url.indexOf("?");
            String rawUrl = indexOfParams == -1 ? url : url.substring(0, indexOfParams);
            //去掉url
            if (StringUtils.isNotBlank(prefix)) {
                // The host, with its port, joins the prefix and is kept as it is, as in handleUrl;
                // only the path after it is decoded and encoded.
                int pathStart = rawUrl.indexOf('/', prefix.length()) + 1;
                prefix = pathStart == 0 ? rawUrl : rawUrl.substring(0, pathStart);
                rawUrl = rawUrl.substring(prefix.length());
            }
            // With no path there is nothing to rewrite, so the input comes back unchanged, query
            // included.
            if (StringUtils.isBlank(rawUrl)) {
                return url;
            }
            // Blank segments are filtered out, so a//b.jpg is rejoined as a/b.jpg; a segment whose
            // decoding or encoding throws is kept as written.
            String finalUrl = CollectionUtils.tokenizeToList(rawUrl, "/").stream().filter(StringUtils::isNotBlank).map(segment -> {
                try {
                    String decode = EncodeUtils.urlDecodeRecursive(segment);
                    return EncodeUtils.urlEncode(decode);
                } catch (Exception e) {
                    return segment;
                }
            }).collect(Collectors.joining("/"));
            // The query cut off earlier is not added back, which does no harm because
            // getImageSizeInvoke strips it anyway.
            return StringUtils.isBlank(finalUrl) ? url : prefix + finalUrl;
        } catch (Exception e) {
            // Any unexpected error gives back the original URL, so the first request still gets a
            // usable string.
            return url;
        }
    }

    /**
     * 获取图片宽高信息
     *
     * @param url
     * @param driver
     * @return
     */
    private static ImageSizeOut getImageSizeInvoke(DriverEnum driver, String url) {
        try {
            String tempImgUrl = url;
            // The query is removed because the provider's info suffix is appended as the whole
            // query string.
            if (StringUtils.contains(url, "?")) {
                tempImgUrl = StringUtils.substring(url, 0, url.indexOf("?"));
            }
            String widthStr = "";
            String heightStr = "";
            String sizeStr = "";
            String formatStr = "";
            // The two drivers differ in request suffix and reply shape: the Qiniu reply carries
            // values directly on the root, while the Aliyun reply wraps each value in an object
            // with a value field.
            if (driver == DriverEnum.QI_NIU) {
                //格式如下:
                //{"format":"JPEG","width":500,"height":500,"colorModel":"ycbcr","frameNumber":1}
                String respJson = doMustJsonGet(tempImgUrl + "?imageInfo");
                // A failed request leaves a null body here; any exception raised while parsing it
                // is caught at the end of this method and becomes null.
                JsonNode jsonNode = JacksonUtils.fromJson(respJson, JsonNode.class);
                //宽度
                widthStr = JacksonUtils.getChildNodeStringValue(jsonNode, "width");
                //高度
                heightStr = JacksonUtils.getChildNodeStringValue(jsonNode, "height");
                //图片大小
                sizeStr = JacksonUtils.getChildNodeStringValue(jsonNode, "size");
                //格式
                formatStr = JacksonUtils.getChildNodeStringValue(jsonNode, "format");
            } else if (driver == DriverEnum.ALI_YUN) {
                String valueField = "value";
                String respJson = doMustJsonGet(tempImgUrl + "?x-oss-process=image/info");
                //格式如下:
                // {"Bit-Depth":{"value":"24"},
                //   "ColorSpace": {"value":"srgb"},
                //   "Image-Height": {"value":"600"},
                //   "Image-Width": {"value":"800"},
                //   "Exif": {"value":{}},
                //   "format": {"value":"jpg"},
                //   "ImageHeight": {"value":"600"},
                //   "ImageWidth": {"value":"800"},
                //   "FileSize": {"value":"84993"},
                //   "Format": {"value":"jpg"},
                //   "FrameCount": {"value":"1"}}
                JsonNode jsonNode = JacksonUtils.fromJson(respJson, JsonNode.class);
                //宽度
                JsonNode widthJsonNode = JacksonUtils.getChildNode(jsonNode, "ImageWidth");
                // The width comes from ImageWidth.value, e.g. "800" in the sample above; the
                // sample's duplicate Image-Width entry is not read.
                widthStr = JacksonUtils.getChildNodeStringValue(widthJsonNode, valueField);
                //高度
                JsonNode heightJsonNode = JacksonUtils.getChildNode(jsonNode, "ImageHeight");
                heightStr = JacksonUtils.getChildNodeStringValue(heightJsonNode, valueField);
                //图片大小
                JsonNode sizeJsonNode = JacksonUtils.getChildNode(jsonNode, "FileSize");
                sizeStr = JacksonUtils.getChildNodeStringValue(sizeJsonNode, valueField);
                //格式
                JsonNode formatJsonNode = JacksonUtils.getChildNode(jsonNode, "Format");
                formatStr = JacksonUtils.getChildNodeStringValue(formatJsonNode, valueField);
            }
            Integer tempWidthInt = StringUtils.getIntValue(widthStr);
            Integer tempHeightInt = StringUtils.getIntValue(heightStr);
            // A null or non-positive width or height makes the whole result null, which lets
            // getImageSizeTryOnFail try the unrewritten URL.
            if (tempWidthInt == null || tempWidthInt <= 0) {
                return null;
            }
            if (tempHeightInt == null || tempHeightInt <= 0) {
                return null;
            }
            ImageSizeOut imageSizeOut = new ImageSizeOut();
            imageSizeOut.setHeight(tempHeightInt);
            imageSizeOut.setWidth(tempWidthInt);
            // The stored URL is the one passed to this method, query included, not the
            // info-request URL; on a retry it is the caller's original URL.
            imageSizeOut.setUrl(url);
            imageSizeOut.setDriver(driver.getCode());
            imageSizeOut.setFormat(formatStr);
            // The size falls back to the default 0 given to getIntValue instead of failing the
            // result, unlike width and height.
            imageSizeOut.setSize(StringUtils.getIntValue(sizeStr, 0));
            return imageSizeOut;
        } catch (Exception e) {
            // Any exception, e.g. from parsing a null or non-JSON body, is reported only as a null
            // result.
            return null;
        }
    }

    /**
     * 获取请求结果
     *
     * @param url
     * @return
     */
    private static String doMustJsonGet(String url) {
        // Request errors are logged with the URL and turned into a null body; the exception itself
        // is not logged.
        try {
            return Requests.get(url);
        } catch (Exception e) {
            log.error("doMustJsonGet({}) fail", url);
            return null;
        }
    }

    private ImageHelper() {
    }
}
