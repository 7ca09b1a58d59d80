/*
 * Holds the settings for one HTTP request: URL, method, headers, query parameters, body, content
 * type, timeouts and redirect handling. These are set through chained setters that all return the
 * same object. method, addHeader, addParameter, addBlockReport and hasToReport first offer the
 * call to PatchProxy and return the patch's result if it claims the call; the other setters run
 * directly. A static list shared by every instance holds URL substrings whose requests are left
 * out of result reporting.
 */
package com.base.flotingplot.http;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求配置类
 */
public class NetworkConfig {
    /**
     * PatchProxy reads this reflectively with a null receiver. It stays null unless something
     * assigns it.
     */
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Shared by all instances for the whole process. addBlockReport fills it and hasToReport scans
     * it.
     */
    private static List<String> blockReport = new ArrayList<>(
            
    );
    private String url;
    private String method = "GET";
    private Map<String, String> headers;
    private Map<String, String> parameters;
    private String requestBody;
    /**
     * Sent as Content-Type only when executeSync writes a body, that is for POST, PUT or PATCH
     * with a non-null body.
     */
    private String contentType = "application/json";
    
    /**
     * These values are passed straight to HttpURLConnection in milliseconds, where 0 means no
     * timeout.
     */
    private int connectTimeout = 10000; // 连接超时时间(ms)
    private int readTimeout = 30000;    // 读取超时时间(ms)
    private boolean followRedirects = true; // 是否自动跟随重定向
    
    public NetworkConfig(String url) {
        this.url = url;
        this.headers = new HashMap<>();
        this.parameters = new HashMap<>();
    }
    
    /**
     * 设置请求方法
     * @param method 请求方法 (GET, POST, PUT, DELETE等)
     * @return 当前配置对象，支持链式调用
     */
    public NetworkConfig method(String method) {
        // The Class array and NetworkConfig.class describe this method's signature to the
        // dispatcher. If a patch claims the call, its result is cast and returned, and the body
        // below is skipped.
        PatchProxyResult result = PatchProxy.proxy(new Object[]{method}, this, "com.base.flotingplot.http.NetworkConfig",
                false, 10000148, new Class[]{String.class}, NetworkConfig.class);
        if (result.isSupported) {
            return (NetworkConfig) result.result;
        }
        // Upper-cased so the exact comparisons in NetworkUtils.needsRequestBody match; for example
        // "post" becomes "POST". A null argument throws NullPointerException here.
        this.method = method.toUpperCase();
        return this;
    }
    
    /**
     * 添加请求头
     * @param name 请求头名称
     * @param value 请求头值
     * @return 当前配置对象，支持链式调用
     */
    public NetworkConfig addHeader(String name, String value) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{name, value}, this, "com.base.flotingplot.http.NetworkConfig",
                false, 10000149, new Class[]{String.class, String.class}, NetworkConfig.class);
        if (result.isSupported) {
            return (NetworkConfig) result.result;
        }
        // A HashMap keeps one value per name, so adding the same header twice keeps the last
        // value.
        this.headers.put(name, value);
        return this;
    }
    
    /**
     * 添加请求参数
     * @param name 参数名称
     * @param value 参数值
     * @return 当前配置对象，支持链式调用
     */
    public NetworkConfig addParameter(String name, String value) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{name, value}, this, "com.base.flotingplot.http.NetworkConfig",
                false, 10000150, new Class[]{String.class, String.class}, NetworkConfig.class);
        if (result.isSupported) {
            return (NetworkConfig) result.result;
        }
        // Duplicate names overwrite each other. The query order later follows HashMap iteration,
        // not the order of insertion.
        this.parameters.put(name, value);
        return this;
    }
    
    /**
     * 设置请求体内容
     * @param requestBody 请求体内容
     * @return 当前配置对象，支持链式调用
     */
    public NetworkConfig body(String requestBody) {
        this.requestBody = requestBody;
        return this;
    }
    
    /**
     * 设置内容类型
     * @param contentType 内容类型
     * @return 当前配置对象，支持链式调用
     */
    public NetworkConfig contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }
    
    /**
     * 设置连接超时时间
     * @param connectTimeout 连接超时时间(ms)
     * @return 当前配置对象，支持链式调用
     */
    public NetworkConfig connectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }
    
    /**
     * 设置读取超时时间
     * @param readTimeout 读取超时时间(ms)
     * @return 当前配置对象，支持链式调用
     */
    public NetworkConfig readTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }
    
    /**
     * 设置是否自动跟随重定向
     * @param followRedirects 是否自动跟随重定向
     * @return 当前配置对象，支持链式调用
     */
    public NetworkConfig followRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }
    
    // Getter方法
    public String getUrl() {
        return url;
    }
    
    public String getMethod() {
        return method;
    }
    
    /**
     * Returns the live map, so changes made by the caller alter the request.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }
    
    public Map<String, String> getParameters() {
        return parameters;
    }
    
    public String getRequestBody() {
        return requestBody;
    }
    
    public String getContentType() {
        return contentType;
    }
    
    public int getConnectTimeout() {
        return connectTimeout;
    }
    
    public int getReadTimeout() {
        return readTimeout;
    }
    
    public boolean isFollowRedirects() {
        return followRedirects;
    }
    public static void addBlockReport(String data) {
        // This method is static, so the instance argument is null and isStatic is true.
        if (PatchProxy.proxy(new Object[]{data}, null, "com.base.flotingplot.http.NetworkConfig", true, 10000151,
                new Class[]{String.class}, void.class).isSupported) {
            return;
        }
        // Null, empty and duplicate entries are ignored. An empty entry would block every URL,
        // because every string contains the empty string.
        if (data != null && !data.isEmpty() && !blockReport.contains(data)) {
            blockReport.add(data);
        }
    }
    public boolean hasToReport() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.http.NetworkConfig",
                false, 10000152, new Class[0], boolean.class);
        if (result.isSupported) {
            return (Boolean) result.result;
        }
        // Plain substring match: with "/ping" blocked, any URL containing "/ping" returns false. A
        // null url is never blocked.
        for (String data : blockReport) {
            if (url != null && url.contains(data)) {
                return false;
            }
        }
        return true;
    }
}
