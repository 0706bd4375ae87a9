/*
 * Gets saveBatch and executeBatch from MbpService's default methods and declares nothing itself.
 */
package cn.melnorio.starter.mybatis.app;

import cn.melnorio.starter.mybatis.plugins.mbp.MbpService;

import org.springframework.stereotype.Service;

@Service
public class AccountService implements MbpService {
}
