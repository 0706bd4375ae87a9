/*
 * Entity for tenant_item. Its id, tenant id and logical delete come from MyBatisTenantModel.
 */
package cn.melnorio.starter.mybatis.app;

import cn.melnorio.starter.mybatis.model.MyBatisTenantModel;

import com.baomidou.mybatisplus.annotation.TableName;

@TableName("tenant_item")
public class TenantItem extends MyBatisTenantModel<Long> {
}
