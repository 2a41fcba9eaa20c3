/*
 * Starts the agent's services in a fixed order: PtsService implementations found by SPI, then a
 * Guice injector for SpiBeanFactory, then Service implementations found by SPI and sorted by
 * order. Each phase starts its services one by one and then hands the list to
 * ServiceProvider.cache. A failure that triggers clearService destroys the whole list and clears
 * ServiceProvider. A PanicException from a PTS service stops init, while a failure in the last
 * phase only logs and returns.
 */
package com.taobao.csp.ahas.service;

import com.alibaba.csp.pts.util.resource.SpiServiceLoader;
import com.google.inject.Guice;
import com.taobao.csp.ahas.middleware.logger.Logger;
import com.taobao.csp.ahas.service.api.util.OrderSortUtil;
import com.taobao.csp.ahas.service.api.util.SpiBeanFactory;
import com.taobao.csp.ahas.service.bridge.exception.PanicException;
import com.taobao.csp.ahas.service.bridge.logger.LoggerInit;
import com.taobao.csp.ahas.service.bridge.service.PtsService;
import com.taobao.csp.ahas.service.bridge.service.Service;
import com.taobao.csp.ahas.service.bridge.service.ServiceProvider;
import com.taobao.csp.ahas.service.exception.AhasClientException;
import com.taobao.csp.ahas.service.ioc.ServiceModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Service Launcher <p>
 *
 */
public class ServiceLauncher {

    private static final Logger LOGGER = LoggerInit.LOGGER;

    /**
     * 初始化相应服务<p>
     *     <ul>
     *         <li>{@link PtsService}加载规则,参见: {@link #initPtsService()}</li>
     *         <li>{@link SpiBeanFactory}的初始化,参见: {@link #initLegacySpiFactory()}</li>
     *         <li>{@link Service}的加载规则,参见: {@link #initSentinelService()},按顺序排序后启动</li>
     *     </ul>
     * </p>
     *
     * @throws PanicException 系统无法启动时抛出PanicException,系统提前退出
     */
    public synchronized static void init() throws PanicException {
        // PTS services go first; a PanicException here propagates, and the later two phases never
        // run.
        initPtsService();
        initLegacySpiFactory();
        initSentinelService();
    }

    /**
     * 加载并逐一启动{@link PtsService}.<p>
     * 启动时抛出{@link PanicException}则销毁已加载的服务并继续抛出该异常,其他异常仅记录日志.
     */
    private static void initPtsService() throws PanicException {
        List<PtsService> services = SpiServiceLoader.load(PtsService.class, ServiceLauncher.class.getClassLoader());

        // This copy is used for both cleanup and caching; a service whose start threw a non-panic
        // error stays in it and is still cached.
        List<Service> serviceList = new ArrayList(services);
        for (Service service : services) {
            LOGGER.info("start pts service {}...", service.getName());
            try {
                service.start();
                LOGGER.info("start pts service {} finished.", service.getName());
            } catch (PanicException e) {
                LOGGER.error("start important pts service {} exception, pts exit.", service.getName(), e);
                // Destroys every loaded PTS service, including those later in the list that were
                // never started.
                clearService(serviceList);
                // 顺序依赖启动系统服务，一旦发生异常，向上抛出
                throw e;

            } catch (Throwable e) {
                LOGGER.error("start pts service {} occurs exception.", service.getName(), e);
            }
        }
        ServiceProvider.cache(serviceList);
    }

    /**
     * 系统启动阶段提前初始化{@link SpiBeanFactory}
     */
    private static void initLegacySpiFactory() {
        // Only the first init creates the injector; later calls keep the existing injector and its
        // class loader.
        if (SpiBeanFactory.INJECTOR == null) {
            SpiBeanFactory.INJECTOR = Guice.createInjector(new ServiceModule());
            SpiBeanFactory.setClassLoader(ServiceLauncher.class.getClassLoader());
        }
    }

    /**
     * 加载服务模块实现列表,并逐一调用
     * {@link Service#start()} 启动相应服务<p>
     * 任一服务启动失败时销毁全部服务并返回.
     *
     */
    private static void initSentinelService() throws PanicException {
        List<Service> services = SpiServiceLoader.load(Service.class, ServiceLauncher.class.getClassLoader());
        // Sorting before the loop makes start order follow each service's declared order rather
        // than SPI discovery order.
        OrderSortUtil.sortByOrder(services);

        for (Service service : services) {
            LOGGER.info("ServiceLauncher", "Starting ahas service: " + service.getName());
            try {
                long st = System.currentTimeMillis();
                service.start();
                long cost = System.currentTimeMillis() - st;
                LOGGER.info("ServiceLauncher", "Start AHAS service <{}> finished, cost {}ms", service.getName(),
                    cost);
            } catch (AhasClientException e) {
                LOGGER.error("Start important service {} exception, ahas exit.", service.getName(), e);
                // Unlike the PTS phase, any failure aborts the rest: all loaded services are
                // destroyed, nothing is cached, and init returns normally without an exception.
                clearService(services);
                return;
            } catch (Throwable e) {
                LOGGER.error("Start ahas service {} occurs exception.", service.getName(), e);
                clearService(services);
                return;
            }
        }
        ServiceProvider.cache(services);
    }

    /**
     * Calls destroy on every service in the list, whether or not it started. It logs and skips any
     * Exception so one failing destroy does not stop the rest, then clears ServiceProvider
     * afterwards.
     */
    private static void clearService(List<Service> services) {
        for (Service service : services) {
            LOGGER.info("ServiceLauncher", "Destroy service {}", service.getName());
            try {
                service.destroy();
            } catch (Exception e) {
                LOGGER.warn("destroy service {} occurs exception.", service.getName(), e);
            }
        }
        ServiceProvider.clear();
    }

}
