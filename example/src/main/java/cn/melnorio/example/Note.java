/*
 * Row type for the note table: title and secret are mapped here, while id and createdAt come from
 * MyBatisModel<Long>.
 */
package cn.melnorio.example;

import cn.melnorio.starter.mybatis.annotation.EncryptField;
import cn.melnorio.starter.mybatis.model.MyBatisModel;

import com.baomidou.mybatisplus.annotation.TableName;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@TableName("note")
public class Note extends MyBatisModel<Long> {
    private String title;

    @EncryptField
    private String secret;
}
