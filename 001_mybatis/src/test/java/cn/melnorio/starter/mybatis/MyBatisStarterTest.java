/*
 * One Spring Boot context with field encryption switched on runs the starter end to end against
 * the account and tenant_item tables. It checks the MyBatis-Plus customizer settings, paging,
 * optimistic locking, refusal of full-table writes, time filling and logical delete. It also
 * checks field, parameter and type-handler encryption, transactions and batch writes. The helpers
 * column and count read back through JdbcTemplate and selectCount, so assertions see stored values
 * rather than what an entity object holds. Expected ciphertexts are recomputed with AesUtils and
 * the default key, and rows of different tests are kept apart by their name values.
 */
package cn.melnorio.starter.mybatis;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import cn.melnorio.commons.crypto.AesUtils;
import cn.melnorio.starter.mybatis.app.Account;
import cn.melnorio.starter.mybatis.app.AccountMapper;
import cn.melnorio.starter.mybatis.app.AccountService;
import cn.melnorio.starter.mybatis.app.FreshAccountMapper;
import cn.melnorio.starter.mybatis.app.TenantItem;
import cn.melnorio.starter.mybatis.app.TenantItemMapper;
import cn.melnorio.starter.mybatis.helper.MyBatisHelper;
import cn.melnorio.starter.mybatis.plugins.mbp.MbpCustomizer;

import com.baomidou.mybatisplus.autoconfigure.MybatisPlusProperties;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.Wrappers;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.JdbcType;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

@SpringBootTest(classes = cn.melnorio.starter.mybatis.app.TestApp.class, properties = "wjee.mybatis.crypto.enabled=true")
class MyBatisStarterTest {
    /**
     * The key comes from a newly built MyBatisProperties, so it is the built-in default. The
     * recomputed ciphertexts match only while the context also uses that default key.
     */
    private static final String KEY = new MyBatisProperties().getCrypto().getDefaultAesKey();

    static class InheritedAccount extends Account {
    }

    @Autowired
    private AccountMapper accountMapper;
    @Autowired
    private FreshAccountMapper freshAccountMapper;
    @Autowired
    private TenantItemMapper tenantItemMapper;
    @Autowired
    private AccountService accountService;
    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private SqlSessionFactory sqlSessionFactory;
    @Autowired
    private DataSourceTransactionManager transactionManager;
    @Autowired
    private MbpCustomizer mbpCustomizer;
    @Autowired
    private MybatisPlusProperties mybatisPlusProperties;

    /**
     * The plain JDBC read bypasses result decryption, so encrypted columns come back as stored
     * ciphertext.
     */
    private String column(String column, Long id) {
        return jdbcTemplate.queryForObject("SELECT " + column + " FROM account WHERE id = ?", String.class, id);
    }

    /**
     * Counts rows with an equality on name through MyBatis-Plus. Each test that counts uses its
     * own name value: tx, batch-list, batch-executor, batch-one or service.
     */
    private Long count(String name) {
        return accountMapper.selectCount(Wrappers.<Account>query().eq("name", name));
    }

    @Test
    void customizerAddsMapperLocationAndConfiguration() {
        // The customizer adds the default mapper resources to the configured locations and
        // switches the banner off. It also sets fetch size 200, a 15000 statement timeout and
        // JdbcType.NULL for null parameters. hasStatement for findByPhone proves the XML under
        // those resources was parsed.
        assertThat(mybatisPlusProperties.getMapperLocations()).contains(MyBatisVar.DEFAULT_MAPPER_RESOURCES);
        assertThat(mybatisPlusProperties.getGlobalConfig().isBanner()).isFalse();
        Configuration configuration = sqlSessionFactory.getConfiguration();
        assertThat(configuration.getDefaultFetchSize()).isEqualTo(200);
        assertThat(configuration.getDefaultStatementTimeout()).isEqualTo(15000);
        assertThat(configuration.getJdbcTypeForNull()).isEqualTo(JdbcType.NULL);
        assertThat(configuration.hasStatement(AccountMapper.class.getName() + ".findByPhone")).isTrue();
    }

    @Test
    void pagesLocksAndRefusesFullTableWrites() {
        List<Account> accounts = IntStream.range(0, 3).mapToObj(i -> Account.of("page", "p" + i)).collect(Collectors.toList());
        accounts.forEach(accountMapper::insert);
        QueryWrapper<Account> byName = Wrappers.<Account>query().eq("name", "page");
        // Page 2 of size 2 over three matching rows has total 3 and holds only the third row,
        // hence one record. Page 1 with size 1000 returns all three.
        Page<Account> page = accountMapper.selectPage(new Page<>(2, 2), byName);
        assertThat(page.getTotal()).isEqualTo(3);
        assertThat(page.getRecords()).hasSize(1);
        assertThat(accountMapper.selectPage(new Page<>(1, 1000), byName).getRecords()).hasSize(3);

        Long id = accounts.get(0).getId();
        // Both copies carry the same version. The first updateById raises it to 1, so the stale
        // copy's version no longer matches, zero rows change, and the stored version stays 1.
        Account first = accountMapper.selectById(id);
        Account stale = accountMapper.selectById(id);
        first.setName("page-locked");
        assertThat(accountMapper.updateById(first)).isEqualTo(1);
        stale.setName("page-stale");
        assertThat(accountMapper.updateById(stale)).isZero();
        assertThat(column("version", id)).isEqualTo("1");

        // An update with a SET but no WHERE, and a delete with a null wrapper, are both refused.
        // The tenant_item delete shows that the guard covers that table as well.
        assertThatThrownBy(() -> accountMapper.update(null, Wrappers.<Account>update().set("name", "all")))
                .hasStackTraceContaining("Prohibition of table update operation");
        assertThatThrownBy(() -> tenantItemMapper.delete(null)).hasStackTraceContaining("Prohibition");
    }

    @Test
    void fillsTimeFieldsOnInsertAndUpdate() {
        // On insert both createdAt and updatedAt are filled on the entity object itself, not only
        // in the row.
        Account account = Account.of("time", "t");
        accountMapper.insert(account);
        assertThat(account.getCreatedAt()).isNotNull();
        assertThat(account.getUpdatedAt()).isNotNull();
        assertThat(column("created_at", account.getId())).isNotNull();

        // This fresh entity carries only id and name. After updateById, updatedAt must have been
        // filled by the update, while createdAt stays null because only insert fills it.
        Account update = new Account();
        update.setId(account.getId());
        update.setName("time-updated");
        accountMapper.updateById(update);
        assertThat(update.getUpdatedAt()).isNotNull();
        assertThat(update.getCreatedAt()).isNull();
    }

    @Test
    void modelsGenerateIdsAndDeleteLogically() {
        // Both models get generated ids on insert. After deleteById, selectById finds neither of
        // them, yet both rows are still in the tables.
        Account account = Account.of("deleted", "d");
        accountMapper.insert(account);
        TenantItem item = new TenantItem();
        item.setTenantId(7L);
        tenantItemMapper.insert(item);
        assertThat(account.getId()).isNotNull();
        assertThat(item.getId()).isNotNull();

        accountMapper.deleteById(account.getId());
        tenantItemMapper.deleteById(item.getId());
        assertThat(accountMapper.selectById(account.getId())).isNull();
        assertThat(tenantItemMapper.selectById(item.getId())).isNull();
        // Parsing as long requires delete_at to hold a number. The 60-second margin allows for
        // time between the delete and this check.
        assertThat(Long.parseLong(column("delete_at", account.getId()))).isGreaterThan(System.currentTimeMillis() / 1000 - 60);
        // tenant_id 7 survives the delete, so the logical delete leaves the other columns alone.
        assertThat(jdbcTemplate.queryForObject("SELECT tenant_id FROM tenant_item WHERE id = ?", Long.class, item.getId())).isEqualTo(7L);
    }

    @Test
    void encryptsFieldsParametersAndTypeHandlerColumns() throws Exception {
        // phone goes through the @EncryptField path and idCard through EncryptTypeHandler. Both
        // must store the AES cipher of the plain value under the default key.
        Account account = Account.of("crypto", "13800000000");
        account.setIdCard("310000199001011234");
        accountMapper.insert(account);
        Long id = account.getId();
        assertThat(column("phone", id)).isEqualTo(AesUtils.encrypt("13800000000", KEY));
        assertThat(column("id_card", id)).isEqualTo(AesUtils.encrypt("310000199001011234", KEY));
        // After insert the caller's entity holds the plain phone again, so encryption does not
        // leave ciphertext in the object.
        assertThat(account.getPhone()).isEqualTo("13800000000");
        InheritedAccount inherited = new InheritedAccount();
        inherited.setPhone("13700000000");
        accountMapper.insert(inherited);
        assertThat(column("phone", inherited.getId())).isEqualTo(AesUtils.encrypt("13700000000", KEY));

        Account read = accountMapper.selectById(id);
        assertThat(read.getPhone()).isEqualTo("13800000000");
        assertThat(read.getIdCard()).isEqualTo("310000199001011234");
        // findByPhone comes from XML, and findByPhoneWithin is annotated with RowBounds between
        // its parameters. Both must encrypt the @EncryptField argument before binding it, so the
        // plain number matches the stored cipher.
        assertThat(accountMapper.findByPhone("13800000000", "crypto")).extracting(Account::getId).containsExactly(id);
        assertThat(accountMapper.findByPhoneWithin("13800000000", new RowBounds(0, 10), "crypto")).extracting(Account::getId).containsExactly(id);

        // A type-handler column that cannot be decrypted fails the read instead of giving null.
        jdbcTemplate.update("INSERT INTO account (name, id_card) VALUES ('crypto-plain', 'plain-card')");
        // The row was written straight through JDBC with a plain id_card. The type handler cannot
        // decrypt that value, so the whole select fails with its getNullableResult message.
        assertThatThrownBy(() -> accountMapper.selectList(Wrappers.<Account>query().eq("name", "crypto-plain")))
                .hasStackTraceContaining("getNullableResult fail");
    }

    @Test
    void cryptoDoesNotDependOnAStatementsFirstCall() throws Exception {
        // A query whose first call finds no rows still decrypts later rows.
        jdbcTemplate.update("INSERT INTO account (name, phone) VALUES ('first-call', ?)", AesUtils.encrypt("13600000000", KEY));
        // FreshAccountMapper's statements are called only in these tests, so this is each
        // statement's first call. An empty first result must not stop the second call from
        // decrypting.
        assertThat(freshAccountMapper.findByName("first-call-none")).isEmpty();
        assertThat(freshAccountMapper.findByName("first-call")).extracting(Account::getPhone).containsExactly("13600000000");

        // An @EncryptField parameter first bound blank is still encrypted later.
        assertThat(freshAccountMapper.findByNameAndPhone("first-call", "")).isEmpty();
        // The blank phone bound in the first call must not keep the second call from encrypting
        // 13600000000, which is what lets it match the stored row.
        assertThat(freshAccountMapper.findByNameAndPhone("first-call", "13600000000")).hasSize(1);

        // An insert whose first entity holds a null @EncryptField field still encrypts later ones.
        freshAccountMapper.add(Account.of("first-insert", null));
        // The first add carries a null phone. The query below picks the only row with a phone,
        // which must be the cipher of the second add's number.
        freshAccountMapper.add(Account.of("first-insert", "13500000000"));
        assertThat(jdbcTemplate.queryForObject("SELECT phone FROM account WHERE name = 'first-insert' AND phone IS NOT NULL", String.class))
                .isEqualTo(AesUtils.encrypt("13500000000", KEY));

        // An update first run without an entity still encrypts a later entity's fields.
        freshAccountMapper.update(null, Wrappers.<Account>update().set("name", "first-update").eq("name", "first-insert"));
        Account change = new Account();
        change.setPhone("13300000000");
        // The wrapper-only update has already moved both first-insert rows to first-update.
        // Setting phone from the entity overwrites both, so every row must hold the new cipher.
        freshAccountMapper.update(change, Wrappers.<Account>update().eq("name", "first-update"));
        assertThat(jdbcTemplate.queryForList("SELECT phone FROM account WHERE name = 'first-update'", String.class))
                .containsOnly(AesUtils.encrypt("13300000000", KEY));

        // A query whose rows hold only nulls, or whose first row does, still decrypts later rows.
        jdbcTemplate.update("INSERT INTO account (name) VALUES ('null-first')");
        jdbcTemplate.update("INSERT INTO account (name, phone) VALUES ('null-first', ?)", AesUtils.encrypt("13200000000", KEY));
        // With only phone selected and that phone null, MyBatis maps the row to a null element, so
        // the list holds a single null instead of an Account.
        assertThat(freshAccountMapper.selectList(Wrappers.<Account>query().select("phone").eq("name", "null-first").isNull("phone")))
                .containsExactly((Account) null);
        // Ordered by id, the all-null row comes first and maps to null, and filteredOn drops it.
        // The second row must still decrypt to 13200000000.
        assertThat(freshAccountMapper.selectList(Wrappers.<Account>query().select("phone").eq("name", "null-first").orderByAsc("id")))
                .filteredOn(Objects::nonNull).extracting(Account::getPhone).containsExactly("13200000000");
    }

    @Test
    void encryptsThroughInheritedMapperMethods() throws Exception {
        // insert, updateById and selectById are BaseMapper methods that FreshAccountMapper
        // inherits. The changed phone must be stored as the cipher of 13411111111 and read back
        // plain.
        Account account = Account.of("inherited", "13400000000");
        freshAccountMapper.insert(account);
        account.setPhone("13411111111");
        freshAccountMapper.updateById(account);
        assertThat(column("phone", account.getId())).isEqualTo(AesUtils.encrypt("13411111111", KEY));
        assertThat(freshAccountMapper.selectById(account.getId()).getPhone()).isEqualTo("13411111111");
    }

    @Test
    void transactionCommitsOrRollsBack() {
        // transaction returns the callback's value, here 1 inserted row. When the callback throws,
        // the error surfaces with message "rollback" and its insert is undone, so count("tx")
        // stays at 1.
        assertThat(MyBatisHelper.<Integer>transaction(transactionManager, s -> accountMapper.insert(Account.of("tx", "1")))).isEqualTo(1);
        assertThatThrownBy(() -> MyBatisHelper.<Integer>transaction(transactionManager, s -> {
            accountMapper.insert(Account.of("tx", "2"));
            throw new IllegalStateException("rollback");
        })).hasMessage("rollback");
        assertThat(count("tx")).isEqualTo(1);
    }

    @Test
    void batchesWriteEveryElementFlushingEvery200() {
        AtomicInteger flushes = new AtomicInteger();
        // A JDK proxy around the real factory forwards every call. Any SqlSession the factory
        // returns is wrapped in a second proxy that counts flushStatements calls, so the test can
        // see how often batch flushes.
        SqlSessionFactory counting = (SqlSessionFactory) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SqlSessionFactory.class},
                (p, m, a) -> {
                    Object result = m.invoke(sqlSessionFactory, a);
                    if (!(result instanceof SqlSession)) {
                        return result;
                    }
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SqlSession.class}, (p2, m2, a2) -> {
                        if (m2.getName().equals("flushStatements")) {
                            flushes.incrementAndGet();
                        }
                        return m2.invoke(result, a2);
                    });
                });
        // 450 elements with a flush every 200 give flushes after 200 and after 400, plus a final
        // one for the last 50: 3 in total.
        List<Account> accounts = IntStream.range(0, 450).mapToObj(i -> Account.of("batch-list", "b" + i)).collect(Collectors.toList());
        assertThat(MyBatisHelper.batch(counting, accounts, (session, a) -> session.getMapper(AccountMapper.class).insert(a))).isTrue();
        assertThat(flushes.get()).isEqualTo(3);
        assertThat(count("batch-list")).isEqualTo(450);

        // 201 elements add one flush at 200 and one for the single remaining element, raising the
        // count from 3 to 5.
        List<Account> more = IntStream.range(0, 201).mapToObj(i -> Account.of("batch-executor", "e" + i)).collect(Collectors.toList());
        assertThat(MyBatisHelper.getBatchExecutor(AccountMapper.class).setSqlSessionFactory(counting).execute(more, AccountMapper::insert)).isTrue();
        assertThat(flushes.get()).isEqualTo(5);
        assertThat(count("batch-executor")).isEqualTo(201);

        // The single-callback form writes one row. An empty list returns false without writing. An
        // executor used without setSqlSessionFactory, here given an empty list, fails with the
        // BatchBuilder configuration message.
        assertThat(MyBatisHelper.batch(sqlSessionFactory, session -> session.getMapper(AccountMapper.class).insert(Account.of("batch-one", "o")))).isTrue();
        assertThat(count("batch-one")).isEqualTo(1);
        assertThat(MyBatisHelper.batch(sqlSessionFactory, new ArrayList<Account>(), (session, a) -> { })).isFalse();
        assertThatThrownBy(() -> MyBatisHelper.getBatchExecutor(AccountMapper.class).execute(Collections.emptyList(), (m, e) -> 0))
                .hasMessage("BatchBuilder配置不正确");
    }

    @Test
    void serviceBatchesInsertEveryEntity() {
        // 250 rows through saveBatch plus one through executeBatch give 251 rows named service.
        List<Account> accounts = IntStream.range(0, 250).mapToObj(i -> Account.of("service", "s" + i)).collect(Collectors.toList());
        assertThat(accountService.saveBatch(AccountMapper.class, Account.class, accounts)).isTrue();
        assertThat(accountService.executeBatch(Account.class, Collections.singletonList(Account.of("service", "x")),
                (session, a) -> session.getMapper(AccountMapper.class).insert(a))).isTrue();
        assertThat(count("service")).isEqualTo(251);
    }
}
