/*
 * Base persistent entity for MyBatis-Plus: a generic primary key, creator and updater ids,
 * creation and update timestamps, and a logical-delete column. Subclasses inherit these column
 * mappings, and the audit fields are kept out of JSON in both directions.
 */
package cn.melnorio.starter.mybatis.model;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class MyBatisModel<ID> {

    /**
     * IdType.AUTO leaves the key to the database's auto-increment, so the application does not set
     * id before an insert.
     */
    @TableId(type = IdType.AUTO)
    protected ID id;

    /**
     * 创建人
     */
    @JsonIgnore
    @TableField("created_by")
    protected Long createdBy;

    /**
     * 创建时间
     */
    @JsonIgnore
    @TableField(value = "created_at", fill = FieldFill.INSERT)
    protected Date createdAt;

    /**
     * 修改人
     */
    @JsonIgnore
    @TableField("updated_by")
    protected Long updatedBy;

    /**
     * 修改时间
     */
    @JsonIgnore
    @TableField(value = "updated_at", fill = FieldFill.INSERT_UPDATE)
    protected Date updatedAt;

    /**
     * 是否删除
     */
    @TableField("delete_at")
    @TableLogic(delval = "UNIX_TIMESTAMP()", value = "0")
    protected Integer deleteAt;

    public ID getId() {
        return id;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Long getUpdatedBy() {
        return updatedBy;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Integer getDeleteAt() {
        return deleteAt;
    }

    public void setId(final ID id) {
        this.id = id;
    }

    @JsonIgnore
    public void setCreatedBy(final Long createdBy) {
        this.createdBy = createdBy;
    }

    @JsonIgnore
    public void setCreatedAt(final Date createdAt) {
        this.createdAt = createdAt;
    }

    @JsonIgnore
    public void setUpdatedBy(final Long updatedBy) {
        this.updatedBy = updatedBy;
    }

    @JsonIgnore
    public void setUpdatedAt(final Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * delete_at is the logical-delete marker: MyBatis-Plus treats 0 as a live row, and a delete
     * writes UNIX_TIMESTAMP() into the column instead of removing the row.
     */
    public void setDeleteAt(final Integer deleteAt) {
        this.deleteAt = deleteAt;
    }
}
