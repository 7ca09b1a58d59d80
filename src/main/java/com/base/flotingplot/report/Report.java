/*
 * Queues log entries as string maps in a memory cache and sends them to a collector as signed JSON
 * POST requests. `initialized` installs three strategy classes and triggers a first send. `report`
 * queues `run` on a single worker thread. `run` drains the disk and memory caches, sends the
 * entries in batches of at most MAX_REPORT_SIZE, and writes any batch that fails back to the disk
 * cache for a later run. Common parameters are merged into each entry only when it is sent, not
 * when it is added.
 */
package com.base.flotingplot.report;

import android.text.TextUtils;

import com.base.flotingplot.callback.GuardRunnable;
import com.base.flotingplot.http.NetworkConfig;
import com.base.flotingplot.http.NetworkResponse;
import com.base.flotingplot.http.NetworkUtils;
import com.base.flotingplot.report.cache.Cache;
import com.base.flotingplot.report.cache.ICache;
import com.base.flotingplot.report.strategy.CountDownStrategy;
import com.base.flotingplot.report.strategy.LifecycleStrategy;
import com.base.flotingplot.report.strategy.Strategy;
import com.base.flotingplot.report.strategy.StrategyProvider;
import com.base.flotingplot.report.strategy.TimerStrategy;
import com.base.flotingplot.utils.SignUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class Report implements StrategyProvider, Runnable {

    // 常量定义
    private static final int MAX_REPORT_SIZE = 20;
    /**
     * Sent as the trace_id of every log entry.
     */
    private static final String TRACE_ID = "PD-TOOLS";
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile Report mInstance;

    /**
     * Keyed by class name, so installing the same class again replaces the earlier instance.
     * unInstallStrategy leaves the entry in place.
     */
    private Map<String, Strategy> strategies = new ConcurrentHashMap<>();
    /**
     * One worker thread means two runs never overlap, so a drain-and-send pass always finishes
     * before the next one starts.
     */
    private ExecutorService reportService = Executors.newSingleThreadExecutor();     //单线程池执行上报
    private AtomicBoolean isInitialized = new AtomicBoolean(false);
    private final Map<String, String> commonParameters = new ConcurrentHashMap<>();  // 公共参数

    private Report() {
    }

    /**
     * 获取Report实例的方法
     * @return Report实例
     */
    public static Report getInstance() {
        // The first check skips locking once the instance exists, and the second check inside the
        // lock stops two threads from each creating one.
        if (mInstance == null) {
            synchronized (Report.class) {
                if (mInstance == null) {
                    mInstance = new Report();
                }
            }
        }
        return mInstance;
    }

    /**
     * 初始化方法
     * @return 是否初始化成功
     */
    @Override
    public boolean initialized() {
        // Later calls return true at once, so the strategies are installed and the first report is
        // queued only once.
        if (isInitialized.get()) {
            return true;
        }

        // 标记为已初始化
        isInitialized.set(true);
        installStrategy(LifecycleStrategy.class);
        installStrategy(CountDownStrategy.class);
        installStrategy(TimerStrategy.class);
        NetworkConfig.addBlockReport("reports.example/collector/api/report");
        // Flushes whatever the caches already hold, including entries written to disk by earlier
        // failed sends.
        report();
        return true;
    }

    /**
     * 添加公共参数
     * @param key  参数名
     * @param value  参数值
     */
    public void addCommonParameter(String key, String value) {
        // Pairs with an empty key or value are dropped. A repeated key replaces its earlier value.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            commonParameters.put(key, value);
        }
    }

    /**
     * 上报日志到服务器
     *
     * @param reportItems 批量上报的日志列表
     * @return 网络响应结果
     * @throws Exception 网络请求异常
     */
    public NetworkResponse doReportSync(List<Map<String, String>> reportItems) throws Exception {
        // 构建请求体
        JSONObject reportJson = new JSONObject();
        // The body has the form {"logs":[entry, ...]}, with one entry per item in the batch.
        JSONArray logsArray = new JSONArray();
        reportJson.put("logs", logsArray);

        // 填充日志内容
        for (Map<String, String> item : reportItems) {
            JSONObject logEntry = new JSONObject();
            // The id and timestamp are made at send time, so a resent item gets a new log_id and
            // ts on every attempt.
            logEntry.put("log_id", UUID.randomUUID().toString());
            logEntry.put("trace_id", TRACE_ID);
            logEntry.put("ts", String.valueOf(System.currentTimeMillis()));
            logEntry.put("level", "2");
            logEntry.put("kvs", buildParams(item));
            logsArray.put(logEntry);
        }

        // 设置请求头
        Map<String, String> headers = new HashMap<>();
        headers.put("L-App-Id", "YOUR_APP_ID");
        headers.put("L-Topic-Id", "EVENT-LOG-TOPIC");
        // The signature is computed over the same body string that is passed to post below, so the
        // body must not change between these two points.
        headers.put("L-Sign", SignUtils.signAlgorithm(reportJson.toString()));
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");

        // 发送POST请求; the system property umav.report_url, when set, replaces the collector URL
        return NetworkUtils.post(System.getProperty("umav.report_url", "https://line1-log.reports.example/collector/api/report"), reportJson.toString(), headers);
    }

    /**
     * 构建上报参数
     * @param parameters  原始参数
     * @return 构建好的JSONObject
     */
    private JSONObject buildParams(Map<String, String> parameters) {
        // Puts platform first, then the item's pairs that have a non-empty key and value. If an
        // exception is thrown part way through, the object built so far is still returned.
        JSONObject params = new JSONObject();
        try {
            params.put("platform", "android");
            // The common parameters are written into the caller's map. A common key therefore
            // overrides the item's own value, and any item written back to disk after a failed
            // send already carries them.
            parameters.putAll(commonParameters); // 合并公共参数
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception ignored) {
        }
        return params;
    }

    /**
     * 安装上报策略
     * @param clazz 上报策略类
     */
    @Override
    public void installStrategy(Class<? extends Strategy> clazz) {
        if (clazz != null) {
            try {
                // Needs an accessible no-argument constructor. The strategy is stored before init,
                // so it stays in the map even if init throws. Any failure is only printed.
                Strategy strategy = clazz.newInstance();
                strategies.put(clazz.getName(), strategy); // 存入策略集合
                strategy.init(this); // 初始化策略
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 注册缓存监听
     * @param observer 监听器
     */
    @Override
    public void registerReportObserve(Cache.ListObserver observer) {
        if (observer != null) {
            // Observers are told the type and new size after each add or addAll made through a
            // CacheBuilder.
            Cache.getInstance().addObserver(observer);
        }
    }

    /**
     * 取消缓存监听
     * @param observer 监听器
     */
    @Override
    public void unRegisterReportObserve(Cache.ListObserver observer) {
        if (observer != null) {
            Cache.getInstance().removeObserver(observer);
        }

    }

    /**
     * 添加单个日志任务
     * @param parameters 数据
     */
    @Override
    public void addReportItem(Map<String,String> parameters) {
        if (parameters != null) {
            // Only queued in memory. Nothing is sent until report is called.
            Cache.getInstance().get(ICache.CacheType.MEMORY).add(parameters);
        }
    }

    /**
     * 立刻进行上报
     */
    @Override
    public void report() {
        // 将当前任务提交到线程池执行
        reportService.execute(new GuardRunnable(this));
    }

    /**
     * 卸载安装策略
     * @param clazz 上报策略类
     */
    @Override
    public void unInstallStrategy(Class<? extends Strategy> clazz) {
        if (clazz != null) {
            try {
                // Looks the instance up by class name and calls its unInit. The entry is not
                // removed from the map.
                Strategy strategy = strategies.get(clazz.getName());
                if (strategy != null) {
                    strategy.unInit(this);
                }
            } catch (Throwable ignored) {

            }

        }
    }

    /**
     * 执行上报任务
     */
    @Override
    public void run() {
        // 合并日志条目
        List<Map<String, String>> logsList = new ArrayList<>();
        // Disk entries come first, so items kept from earlier runs are sent before new ones.
        List<Map<String, String>> disks = Cache.getInstance().get(ICache.CacheType.DISK).getAll();
        List<Map<String, String>> memorys = Cache.getInstance().get(ICache.CacheType.MEMORY).getAll();
        logsList.addAll(disks);
        logsList.addAll(memorys);
        // Both caches are emptied of the snapshot before sending, so items added during the send
        // stay cached for the next run. Disk entries are matched by their JSON string.
        Cache.getInstance().get(ICache.CacheType.MEMORY).removeAll(memorys);
        Cache.getInstance().get(ICache.CacheType.DISK).removeAll(disks);
        if (logsList.isEmpty()) {
            return;
        }
        // Items before this index were sent or put back on disk already.
        int handled = 0;
        // 批量上报日志数据
        try {
            // For example, 45 items are sent as [0,20), [20,40) and [40,45). Exactly 20 items take
            // the single-request branch.
            if(logsList.size() > MAX_REPORT_SIZE) {
                for (int index = 0; index < logsList.size(); index += MAX_REPORT_SIZE) {
                    int max = Math.min(index + MAX_REPORT_SIZE, logsList.size());
                    List<Map<String, String>> report = logsList.subList(index, max);
                    NetworkResponse sync = doReportSync(report);
                    // A null or unsuccessful response puts only this batch back on disk, and the
                    // loop goes on to the next batch.
                    if (sync == null || !sync.isSuccessful()) {
                        Cache.getInstance().get(ICache.CacheType.DISK).addAll(report);
                    }
                    // Set after the batch is either sent or stored, so the catch block never
                    // writes the same batch twice.
                    handled = max;
                }
            } else {
                // Here handled stays 0, so an exception during this send writes the whole list
                // back to disk.
                NetworkResponse sync = doReportSync(logsList);
                if (sync == null || !sync.isSuccessful()) {
                    Cache.getInstance().get(ICache.CacheType.DISK).addAll(logsList);
                }
            }
        } catch (Throwable t) {
            // Any exception writes the items not yet handled back to disk.
            Cache.getInstance().get(ICache.CacheType.DISK).addAll(logsList.subList(handled, logsList.size()));
        }
    }
}
