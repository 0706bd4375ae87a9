/*
 * Two nested Spring Boot contexts share Base's helper, which inserts an account through the mapper
 * and reads the raw phone column back with JDBC, so each test sees exactly what was written. Off
 * sets the customizer switch to false and leaves crypto unset. It expects plain text, no
 * MbpCustomizer bean and no findByPhone statement from mapper XML. Custom turns crypto on and
 * registers its own handler bean under the name defaultMyBatisCryptoHandler. That handler prefixes
 * "enc:" and throws for the value "refused", so one context checks both the handler swap and that
 * a failed encryption aborts the write.
 */
package cn.melnorio.starter.mybatis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.melnorio.starter.mybatis.app.Account;
import cn.melnorio.starter.mybatis.app.AccountMapper;
import cn.melnorio.starter.mybatis.app.TestApp;
import cn.melnorio.starter.mybatis.helper.MyBatisHelper;
import cn.melnorio.starter.mybatis.plugins.crypto.interceptor.MyBatisCryptoHandler;
import cn.melnorio.starter.mybatis.plugins.mbp.MbpCustomizer;

import java.util.Arrays;

import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Field encryption is off unless switched on, and an application's handler named
 * defaultMyBatisCryptoHandler replaces the AES one.
 */
class CryptoSwitchTest {

    abstract static class Base {
        @Autowired
        AccountMapper accountMapper;
        @Autowired
        JdbcTemplate jdbcTemplate;

        /**
         * The column is read through JdbcTemplate rather than the mapper, so no result decryption
         * applies. The lookup relies on insert having filled account.getId().
         */
        String storedPhone(String phone) {
            Account account = Account.of("switch", phone);
            accountMapper.insert(account);
            return jdbcTemplate.queryForObject("SELECT phone FROM account WHERE id = ?", String.class, account.getId());
        }
    }

    @Nested
    @SpringBootTest(classes = TestApp.class, properties = "wjee.mybatis.customizer=false")
    class Off extends Base {
        @Autowired
        ApplicationContext context;
        @Autowired
        SqlSessionFactory sqlSessionFactory;

        @Test
        void storesPlainTextAndLeavesCustomizerOut() {
            // With encryption off the stored value equals the input: 13900000000 in, 13900000000
            // in the column.
            assertThat(storedPhone("13900000000")).isEqualTo("13900000000");
            assertThat(context.getBeansOfType(MbpCustomizer.class)).isEmpty();
            // findByPhone is declared only in mapper XML. Its absence shows that switching the
            // customizer off also drops the mapper location it would add.
            assertThat(sqlSessionFactory.getConfiguration().hasStatement(AccountMapper.class.getName() + ".findByPhone")).isFalse();
        }
    }

    @Nested
    @SpringBootTest(classes = {TestApp.class, Custom.Handler.class}, properties = "wjee.mybatis.crypto.enabled=true")
    class Custom extends Base {
        @TestConfiguration
        static class Handler {
            /**
             * The bean name is what makes this handler replace the AES one, so the method name
             * must stay defaultMyBatisCryptoHandler.
             */
            @Bean
            MyBatisCryptoHandler defaultMyBatisCryptoHandler() {
                return new MyBatisCryptoHandler() {
                    public String encrypt(String plainText) {
                        if (plainText.equals("refused")) {
                            throw new IllegalStateException("refused");
                        }
                        return "enc:" + plainText;
                    }

                    public String decrypt(String cipherText) {
                        // substring(4) removes the four characters of "enc:", undoing encrypt for
                        // any value this handler wrote.
                        return cipherText.substring(4);
                    }

                    public int getOrder() {
                        return 0;
                    }
                };
            }
        }

        @Test
        void usesTheApplicationsHandler() {
            // The column holds "enc:13700000000". findByPhone is given the plain number, encrypts
            // the parameter to match the column, and decrypts the row back to plain.
            assertThat(storedPhone("13700000000")).isEqualTo("enc:13700000000");
            assertThat(accountMapper.findByPhone("13700000000", "switch")).extracting(Account::getPhone).contains("13700000000");
        }

        @Autowired
        SqlSessionFactory sqlSessionFactory;

        @Test
        void failsTheStatementWhenEncryptionFails() {
            // Neither a plain field value nor, in a batch, the previous row's bound cipher is written.
            assertThatThrownBy(() -> storedPhone("refused")).hasStackTraceContaining("refused");
            // first's idCard encrypts, but second's idCard throws, so the batch fails on its
            // second element. The query below checks that neither the plain phone "refused" nor
            // the second element's phone cipher "enc:2" was stored.
            Account first = Account.of("refused-batch", "1");
            first.setIdCard("ok");
            Account second = Account.of("refused-batch", "2");
            second.setIdCard("refused");
            assertThatThrownBy(() -> MyBatisHelper.batch(sqlSessionFactory, Arrays.asList(first, second),
                    (session, a) -> session.getMapper(AccountMapper.class).insert(a))).hasStackTraceContaining("refused");
            assertThat(jdbcTemplate.queryForList("SELECT phone FROM account WHERE phone IN ('refused', 'enc:2')", String.class)).isEmpty();
        }
    }
}
