/*
 * Keeps one HikariCP pool per tenant in a Caffeine loading cache. The first getDataSource for a
 * tenant builds its pool from properties fetched from the semantic service, and later calls reuse
 * that pool until the configured seconds after creation pass. Any pool removed from the cache is
 * closed. init must run before getDataSource, because pools is null until then.
 */
package com.rallavex.tse.tasks.can.integration;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;
import com.github.benmanes.caffeine.cache.RemovalCause;
import com.rallavex.tse.tasks.can.CanTasksProperties;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.time.Duration;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.sql.DataSource;

/**
 * One connection pool per tenant, kept for tasks.can.datasource.cache-expire-seconds and closed
 * when dropped.
 */
public class StarRocksConnectionPoolFactory {
    @Resource
    private CanSemanticAdapter canSemanticAdapter;
    @Resource
    private CanTasksProperties canTasksProperties;
    private LoadingCache<String, HikariDataSource> pools;

    @PostConstruct
    public void init() {
        pools = Caffeine.newBuilder()
                .expireAfterWrite(Duration.ofSeconds(canTasksProperties.getDatasource().getCacheExpireSeconds()))
                .removalListener((String tenantId, HikariDataSource pool, RemovalCause cause) -> pool.close())
                .build(tenantId -> new HikariDataSource(new HikariConfig(canSemanticAdapter.getStarRocksDatasource(tenantId))));
    }

    public DataSource getDataSource(String tenantId) {
        // A failing load, such as an unreachable semantic service, throws from here and caches
        // nothing, so the next call tries again.
        return pools.get(tenantId);
    }
}
