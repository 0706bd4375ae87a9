package cn.melnorio.starter.mybatis.app;

import cn.melnorio.starter.mybatis.annotation.EncryptField;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Select;

/**
 * Statements that only the crypto cache tests call, so each test's first call is the statement's
 * first in the run.
 */
public interface FreshAccountMapper extends BaseMapper<Account> {

    @Insert("INSERT INTO account (name, phone) VALUES (#{name}, #{phone})")
    int add(Account account);

    @Select("SELECT * FROM account WHERE name = #{name}")
    List<Account> findByName(String name);

    @Select("SELECT * FROM account WHERE name = #{name} AND phone = #{phone}")
    List<Account> findByNameAndPhone(String name, @EncryptField String phone);
}
