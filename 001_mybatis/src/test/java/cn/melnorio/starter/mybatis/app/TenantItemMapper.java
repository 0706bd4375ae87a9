/*
 * Inherits only BaseMapper's generic CRUD statements for TenantItem.
 */
package cn.melnorio.starter.mybatis.app;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface TenantItemMapper extends BaseMapper<TenantItem> {
}
