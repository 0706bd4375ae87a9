/*
 * Mapper for Account that adds two finders whose @EncryptField phone argument is encrypted before
 * binding. It also adds four SELECT DATABASE() methods: their @DS value picks the product and
 * master picks master or slave, while database() has no @DS and uses the default target.
 */
package cn.melnorio.starter.mybatis.app;

import cn.melnorio.starter.mybatis.annotation.DS;
import cn.melnorio.starter.mybatis.annotation.EncryptField;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Select;
import org.apache.ibatis.session.RowBounds;

public interface AccountMapper extends BaseMapper<Account> {

    /**
     * In mybatis/AccountMapper.xml.
     */
    List<Account> findByPhone(@EncryptField String phone, String name);

    @Select("SELECT * FROM account WHERE phone = #{phone} AND name = #{name}")
    List<Account> findByPhoneWithin(@EncryptField String phone, RowBounds rowBounds, String name);

    @DS("order")
    @Select("SELECT DATABASE()")
    String masterDatabase();

    @DS(value = "order", master = false)
    @Select("SELECT DATABASE()")
    String slaveDatabase();

    @DS(value = "report", master = false)
    @Select("SELECT DATABASE()")
    String reportDatabase();

    @Select("SELECT DATABASE()")
    String database();
}
