/*
 * Replaces the application's data source with OrderDataSource, an AbstractDynamicDataSource
 * subclass that registers one master and the products "order" and "report". The test then calls
 * AccountMapper's SELECT DATABASE() methods, so the returned database name shows which route each
 * call took. Calls without @DS leave the route unset and land on the default target.
 */
package cn.melnorio.starter.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.starter.mybatis.app.AccountMapper;
import cn.melnorio.starter.mybatis.app.TestApp;
import cn.melnorio.starter.mybatis.plugins.ds.AbstractDynamicDataSource;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.sql.DataSource;

import org.apache.ibatis.mapping.SqlCommandType;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;

@SpringBootTest(classes = {TestApp.class, DynamicDataSourceTest.Routing.class})
class DynamicDataSourceTest {

    /**
     * The application's part: master wjee and two slaves for product "order", and product "report"
     * without slaves; writes always go to the master.
     */
    static class OrderDataSource extends AbstractDynamicDataSource {
        @Override
        protected void initDataSources() {
            // The same master is both the default target and the master of both products, so
            // unannotated calls and master calls all report wjee.
            DataSource master = database("wjee");
            setDefaultTargetDataSource(master);
            addDataSource("order", master, Arrays.asList(database("wjee_slave_a"), database("wjee_slave_b")));
            // report is registered with null slaves, and its call marked master = false is
            // expected to answer wjee, so that read ends up on the master.
            addDataSource("report", master, null);
        }

        @Override
        public void lookup(boolean isMaster, SqlCommandType sqlType, String dsProduct) {
            set(dsProduct, isMaster || sqlType != SqlCommandType.SELECT);
        }

        private static DataSource database(String name) {
            return DataSourceBuilder.create().url("jdbc:mariadb://localhost:3306/" + name).username("wjee").password("wjee").build();
        }
    }

    @TestConfiguration
    static class Routing {
        @Bean
        OrderDataSource dataSource() {
            return new OrderDataSource();
        }
    }

    @Autowired
    private AccountMapper accountMapper;

    @Test
    void routesDsMethodsToMasterOrSlaves() {
        assertThat(accountMapper.masterDatabase()).isEqualTo("wjee");
        assertThat(accountMapper.database()).isEqualTo("wjee");
        // Twenty calls are gathered into a set that must hold both slave names and nothing else,
        // so slave reads reach both slaves and never the master.
        Set<String> slaves = IntStream.range(0, 20).mapToObj(i -> accountMapper.slaveDatabase()).collect(Collectors.toSet());
        assertThat(slaves).containsExactlyInAnyOrder("wjee_slave_a", "wjee_slave_b");
        assertThat(accountMapper.reportDatabase()).isEqualTo("wjee");
    }
}
