/*
 * Registers the CAN task beans, which are the properties, the load-balanced RestTemplate, the two
 * adapters, the connection pool factory and both processors. The processors receive their
 * collaborators through @Resource fields rather than through these factory methods.
 */
package com.rallavex.tse.tasks.can;

import com.rallavex.tse.tasks.can.integration.CanSemanticAdapter;
import com.rallavex.tse.tasks.can.integration.StarRocksAdapter;
import com.rallavex.tse.tasks.can.integration.StarRocksConnectionPoolFactory;

import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

@Configuration
@ConditionalOnExpression("${tasks.can.enable:false} == true")
public class CanTasksConfiguration {

    @Bean
    public CanTasksProperties canTasksProperties() {
        return new CanTasksProperties();
    }

    @LoadBalanced
    @Bean(name = "canLoadBalanceRestTemplate")
    public RestTemplate canLoadBalanceRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();

        HttpComponentsClientHttpRequestFactory clientHttpRequestFactory = new HttpComponentsClientHttpRequestFactory();

        restTemplate.setRequestFactory(clientHttpRequestFactory);

        return restTemplate;
    }

    @Bean
    public StarRocksAdapter starRocksAdapter() {
        return new StarRocksAdapter();
    }

    @Bean
    public CanSemanticAdapter canSemanticAdapter() {
        return new CanSemanticAdapter();
    }


    @Bean
    public StarRocksConnectionPoolFactory starRocksConnectionPoolFactory() {
        return new StarRocksConnectionPoolFactory();
    }

    @Bean
    public CanMVTaskProcessor canMVTaskProcessor() {
        return new CanMVTaskProcessor();
    }

    @Bean
    public CanDatasetTaskProcessor canDatasetTaskProcessor() {
        return new CanDatasetTaskProcessor();
    }
}
