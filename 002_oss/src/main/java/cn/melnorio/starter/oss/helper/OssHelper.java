/*
 * Fetches the default Ali OSS client from the Spring context by the bean name under which
 * OssConfiguration registers it, typed as OssClient.
 */
package cn.melnorio.starter.oss.helper;

import cn.melnorio.commons.extra.spring.SpringUtils;
import cn.melnorio.starter.oss.OssVar;
import cn.melnorio.starter.oss.service.OssClient;

/**
 * OSS
 *
 */
public class OssHelper {

    public static OssClient getDefaultAliOssClient() {
        return SpringUtils.getBean(OssVar.DEFAULT_ALI_OSS_CLIENT, OssClient.class);
    }

    private OssHelper() {
    }
}
