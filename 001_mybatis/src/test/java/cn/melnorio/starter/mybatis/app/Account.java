/*
 * Entity for the account table. phone is encrypted through the @EncryptField path and idCard
 * through EncryptTypeHandler, which autoResultMap lets reads apply, while version drives
 * optimistic locking. id, the time fields and delete_at come from MyBatisModel.
 */
package cn.melnorio.starter.mybatis.app;

import cn.melnorio.starter.mybatis.annotation.EncryptField;
import cn.melnorio.starter.mybatis.model.MyBatisModel;
import cn.melnorio.starter.mybatis.plugins.crypto.handler.EncryptTypeHandler;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.annotation.Version;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@TableName(value = "account", autoResultMap = true)
public class Account extends MyBatisModel<Long> {
    private String name;

    @EncryptField
    private String phone;

    @TableField(typeHandler = EncryptTypeHandler.class)
    private String idCard;

    @Version
    private Integer version;

    /**
     * Only name and phone are set. A null phone gives an insert with nothing to encrypt.
     */
    public static Account of(String name, String phone) {
        Account account = new Account();
        account.setName(name);
        account.setPhone(phone);
        return account;
    }
}
