/*
 * Carries the outcome of one request (status code, body, headers, exception and success flag)
 * along with the NetworkConfig that produced it. The start time is taken at construction.
 * setSuccess fixes the end time and then sends a report with the URL, status code, duration and
 * success flag, so the status code must be set before setSuccess is called. parseBusinessData
 * reads the body only when the request succeeded.
 */
package com.base.flotingplot.http;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;
import com.base.flotingplot.report.Report;
import com.base.flotingplot.utils.MapBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 网络响应封装类
 */
public class NetworkResponse {
    public static ChangeQuickRedirect changeQuickRedirect;
    private final NetworkConfig  networkConfig;
    private int statusCode;
    private String responseBody;
    /**
     * Starts as an empty map, so getHeaders is non-null until setHeaders replaces it.
     */
    private Map<String, List<String>> headers = new HashMap<>();
    private Exception exception;
    private boolean isSuccess;
     private    long startTime;
    private long endTime;
    public NetworkResponse(NetworkConfig  networkConfig) {
        this.networkConfig = networkConfig;
        // Duration is measured from construction, which executeSync does before building the URL
        // and connecting.
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * 获取响应状态码
     * @return HTTP状态码
     */
    public int getStatusCode() {
        return statusCode;
    }
    
    /**
     * 设置响应状态码
     * @param statusCode HTTP状态码
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
    
    /**
     * 获取响应体内容
     * @return 响应体字符串
     */
    public String getResponseBody() {
        return responseBody;
    }
    
    /**
     * 设置响应体内容
     * @param responseBody 响应体字符串
     */
    public void setResponseBody(String responseBody) {
        this.responseBody = responseBody;
    }
    
    /**
     * 获取响应头
     * @return 响应头Map
     */
    public Map<String, List<String>> getHeaders() {
        return headers;
    }
    
    /**
     * 设置响应头
     * @param headers 响应头Map
     */
    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }
    
    /**
     * 获取异常信息
     * @return 异常对象
     */
    public Exception getException() {
        return exception;
    }
    
    /**
     * 设置异常信息
     * @param exception 异常对象
     */
    public void setException(Exception exception) {
        this.exception = exception;
    }
    
    /**
     * 检查请求是否成功
     * @return 是否成功
     */
    public boolean isSuccessful() {
        return isSuccess;
    }
    public long costTime() {
        // Clamped at zero. Before setSuccess, endTime is 0, so the difference is negative and 0 is
        // returned.
        return endTime - startTime > 0 ? (endTime - startTime) : 0;
    }
    public void setSuccess(boolean success) {
        // The boolean is boxed as a Byte (1 or 0) in the argument array, while the Class array
        // still declares boolean.class.
        if (PatchProxy.proxy(new Object[]{new Byte(success ? (byte) 1 : (byte) 0)}, this,
                "com.base.flotingplot.http.NetworkResponse", false, 10000153, new Class[]{boolean.class}, void.class).isSupported) {
            return;
        }
        this.isSuccess = success;
        // Every call resets endTime and reports again, so calling setSuccess twice sends two
        // reports.
        this.endTime = System.currentTimeMillis();
        this.handleReport();
    }
    public JSONObject parseBusinessData() {
        PatchProxyResult result = PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.http.NetworkResponse",
                false, 10000154, new Class[0], JSONObject.class);
        if (result.isSupported) {
            return (JSONObject) result.result;
        }
        try {
            if (isSuccessful()) {
                // Returns the top-level "data" object of the body. optJSONObject gives null when
                // that key is missing or is not an object, and the catch turns a null or
                // unparseable body into null.
                return new JSONObject(this.responseBody).optJSONObject("data");
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private void handleReport() {
        if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.http.NetworkResponse", false, 10000155,
                new Class[0], void.class).isSupported) {
            return;
        }
        try {
            // Skipped when there is no config or its URL contains a blocked substring. Any failure
            // while building or adding the report is printed and swallowed, so it cannot break
            // setSuccess.
            if (networkConfig != null && networkConfig.hasToReport()) {
                Report.getInstance().addReportItem(MapBuilder.create()
                        .put("event_id", "translate.network.result")
                        .put("url", networkConfig.getUrl())
                        .put("code", getStatusCode())
                        .put("duration", costTime())
                        .put("success", isSuccessful())
                        .build());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }
}
