/*
 * Adds a tenant_id column to the base entity, typed with the same ID parameter as the primary key.
 */
package cn.melnorio.starter.mybatis.model;

import com.baomidou.mybatisplus.annotation.TableField;

public class MyBatisTenantModel<ID> extends MyBatisModel<ID> {

    /**
     * 租户ID
     */
    @TableField("tenant_id")
    protected ID tenantId;

    public ID getTenantId() {
        return tenantId;
    }

    public void setTenantId(final ID tenantId) {
        this.tenantId = tenantId;
    }
}
