/*
 * Creates an OssClient implementation reflectively: create() returns an untyped builder, type(...)
 * must be called next to set the class and retype the builder, and build() then instantiates that
 * class.
 */
package cn.melnorio.starter.oss.service;

import org.springframework.beans.BeanUtils;

public final class OssClientBuilder<T extends OssClient> {

    private Class<T> type;

    public static OssClientBuilder<?> create() {
        return new OssClientBuilder<>();
    }

    public <D extends OssClient> OssClientBuilder<D> type(Class<D> type) {
        this.type = (Class<T>) type;
        return (OssClientBuilder<D>) this;
    }

    public T build() {
        return BeanUtils.instantiateClass(type);
    }

    private OssClientBuilder() {
    }

}
