/*
 * MyBatis-Plus mapper giving Note its insert, selectById and other BaseMapper operations.
 */
package cn.melnorio.example;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

public interface NoteMapper extends BaseMapper<Note> {
}
