/*
 * Sends HTTP requests over HttpURLConnection, either on the caller's thread or as a task on a
 * shared cached thread pool, with the callback posted through a handler made for the main looper.
 * The convenience get, post, getAsync and postAsync overloads pass null for missing arguments and
 * end in builders that put the URL, maps and body into a NetworkConfig. That config goes to
 * executeSync or executeAsync. executeSync builds the query string, opens the connection, writes a
 * body for POST, PUT or PATCH, and fills a NetworkResponse whose setSuccess call reports the
 * outcome. Every method first offers its call to PatchProxy.
 */
package com.base.flotingplot.http;

import android.os.Looper;

import com.base.autopathbase.ChangeQuickRedirect;
import com.base.flotingplot.hotfix.PatchProxy;
import com.base.flotingplot.hotfix.PatchProxyResult;
import com.base.flotingplot.utils.SafetyHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络工具类
 * 提供同步和异步的GET、POST等HTTP请求方法
 */
public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    public static ChangeQuickRedirect changeQuickRedirect;
    /**
     * Creates threads on demand and reuses idle ones, so concurrent async requests are not queued
     * behind a fixed limit.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Created for the main looper. executeAsync posts each callback through it instead of calling
     * it on the pool thread.
     */
    private static final SafetyHandler  mainHandler = new SafetyHandler(Looper.getMainLooper());
    /**
     * 同步GET请求
     * @param url 请求URL
     * @return 网络响应对象
     */
    public static NetworkResponse get(String url) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{url}, null, "com.base.flotingplot.http.NetworkUtils",
                true, 10000156, new Class[]{String.class}, NetworkResponse.class);
        if (result.isSupported) {
            return (NetworkResponse) result.result;
        }
        // Delegates with null parameters, which leaves the URL unchanged.
        return get(url, null);
    }
    
    /**
     * 异步GET请求
     * @param url 请求URL
     * @param callback 回调接口
     */
    public static void getAsync(String url, NetworkCallback callback) {
        if (PatchProxy.proxy(new Object[]{url, callback}, null, "com.base.flotingplot.http.NetworkUtils", true, 10000161,
                new Class[]{String.class, NetworkCallback.class}, void.class).isSupported) {
            return;
        }
        // Delegates with null parameters; the chain ends in the four-argument getAsync.
        getAsync(url, null, callback);
    }
    
    /**
     * 带参数的GET请求
     * @param url 请求URL
     * @param parameters 请求参数
     * @return 网络响应对象
     */
    public static NetworkResponse get(String url, Map<String, String> parameters) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{url, parameters}, null, "com.base.flotingplot.http.NetworkUtils",
                true, 10000157, new Class[]{String.class, Map.class}, NetworkResponse.class);
        if (result.isSupported) {
            return (NetworkResponse) result.result;
        }
        return get(url, parameters, null);
    }
    
    /**
     * 带请求头和参数的GET请求
     * @param url 请求URL
     * @param parameters 请求参数
     * @param headers 请求头
     * @return 网络响应对象
     */
    public static NetworkResponse get(String url, Map<String, String> parameters, Map<String, String> headers) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{url, parameters, headers}, null,
                "com.base.flotingplot.http.NetworkUtils", true, 10000158,
                new Class[]{String.class, Map.class, Map.class}, NetworkResponse.class);
        if (result.isSupported) {
            return (NetworkResponse) result.result;
        }
        // method("GET") can itself be patched. A null headers or parameters map is skipped, so
        // nothing is added from it.
        NetworkConfig config = new NetworkConfig(url).method("GET");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                config.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                config.addParameter(entry.getKey(), entry.getValue());
            }
        }
        // Runs on the calling thread and blocks it until the response arrives or a timeout fires.
        return executeSync(config);
    }
    
    /**
     * POST请求
     * @param url 请求URL
     * @param parameters 请求体内容
     * @return 网络响应对象
     */
    public static NetworkResponse post(String url, String parameters) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{url, parameters}, null, "com.base.flotingplot.http.NetworkUtils",
                true, 10000159, new Class[]{String.class, String.class}, NetworkResponse.class);
        if (result.isSupported) {
            return (NetworkResponse) result.result;
        }
        // Delegates with null headers.
        return post(url, parameters, null);
    }
    
    /**
     * POST请求
     * @param url 请求URL
     * @param parameters 请求体内容
     * @param headers 请求头
     * @return 网络响应对象
     */
    public static NetworkResponse post(String url, String parameters, Map<String, String> headers) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{url, parameters, headers}, null,
                "com.base.flotingplot.http.NetworkUtils", true, 10000160,
                new Class[]{String.class, String.class, Map.class}, NetworkResponse.class);
        if (result.isSupported) {
            return (NetworkResponse) result.result;
        }
        // The string goes into the request body, not the query. The content type stays at the
        // application/json default.
        NetworkConfig config = new NetworkConfig(url).method("POST").body(parameters);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                config.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return executeSync(config);
    }
    
    /**
     * 异步带参数的GET请求
     * @param url 请求URL
     * @param parameters 请求参数
     * @param callback 回调接口
     */
    public static void getAsync(String url, Map<String, String> parameters, NetworkCallback callback) {
        if (PatchProxy.proxy(new Object[]{url, parameters, callback}, null, "com.base.flotingplot.http.NetworkUtils", true,
                10000162, new Class[]{String.class, Map.class, NetworkCallback.class}, void.class).isSupported) {
            return;
        }
        // Delegates with null headers.
        getAsync(url, parameters, null, callback);
    }
    
    /**
     * 异步带请求头和参数的GET请求
     * @param url 请求URL
     * @param parameters 请求参数
     * @param headers 请求头
     * @param callback 回调接口
     */
    public static void getAsync(String url, Map<String, String> parameters, Map<String, String> headers, NetworkCallback callback) {
        if (PatchProxy.proxy(new Object[]{url, parameters, headers, callback}, null, "com.base.flotingplot.http.NetworkUtils", true,
                10000163, new Class[]{String.class, Map.class, Map.class, NetworkCallback.class}, void.class).isSupported) {
            return;
        }
        NetworkConfig config = new NetworkConfig(url).method("GET");
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                config.addHeader(entry.getKey(), entry.getValue());
            }
        }
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                config.addParameter(entry.getKey(), entry.getValue());
            }
        }
        executeAsync(config, callback);
    }
    
    /**
     * 异步POST请求
     * @param url 请求URL
     * @param parameters 请求体内容
     * @param callback 回调接口
     */
    public static void postAsync(String url, String parameters, NetworkCallback callback) {
        if (PatchProxy.proxy(new Object[]{url, parameters, callback}, null, "com.base.flotingplot.http.NetworkUtils", true,
                10000164, new Class[]{String.class, String.class, NetworkCallback.class}, void.class).isSupported) {
            return;
        }
        // Delegates with null headers.
        postAsync(url, parameters, null, callback);
    }
    
    /**
     * 异步POST请求
     * @param url 请求URL
     * @param parameters 请求体内容
     * @param headers 请求头
     * @param callback 回调接口
     */
    public static void postAsync(String url, String parameters, Map<String, String> headers, NetworkCallback callback) {
        if (PatchProxy.proxy(new Object[]{url, parameters, headers, callback}, null, "com.base.flotingplot.http.NetworkUtils", true,
                10000165, new Class[]{String.class, String.class, Map.class, NetworkCallback.class}, void.class).isSupported) {
            return;
        }
        // Same config shape as the synchronous post: the body string with the default JSON content
        // type.
        NetworkConfig config = new NetworkConfig(url).method("POST").body(parameters);
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                config.addHeader(entry.getKey(), entry.getValue());
            }
        }
        executeAsync(config, callback);
    }
    
    /**
     * 同步执行网络请求
     * @param config 网络请求配置
     * @return 网络响应对象
     */
    public static NetworkResponse executeSync(NetworkConfig config) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{config}, null,
                "com.base.flotingplot.http.NetworkUtils", true, 10000166, new Class[]{NetworkConfig.class},
                NetworkResponse.class);
        if (result.isSupported) {
            return (NetworkResponse) result.result;
        }
        // Created before the connection opens, so the reported duration covers building the URL,
        // connecting and writing the body.
        NetworkResponse response = new NetworkResponse(config);
        HttpURLConnection connection = null;
        try {
            String requestUrl = buildUrlWithParameters(config.getUrl(), config.getParameters());
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setRequestMethod(config.getMethod());
            connection.setConnectTimeout(config.getConnectTimeout());
            connection.setReadTimeout(config.getReadTimeout());
            // HttpURLConnection will not follow a redirect that switches protocol, such as http to
            // https, even when this is true.
            connection.setInstanceFollowRedirects(config.isFollowRedirects());
            for (Map.Entry<String, String> entry : config.getHeaders().entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // A body is written only for POST, PUT or PATCH with a non-null body. A GET with a
            // body set sends none.
            if (needsRequestBody(config.getMethod()) && config.getRequestBody() != null) {
                connection.setDoOutput(true);
                // This is set after the header loop and setRequestProperty replaces earlier
                // values, so it overrides any Content-Type added through addHeader.
                connection.setRequestProperty("Content-Type", config.getContentType());
                // Closing the writer and stream here finishes the upload before getResponseCode
                // waits for the reply.
                try (OutputStream outputStream = connection.getOutputStream();
                     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8))) {
                    writer.write(config.getRequestBody());
                    writer.flush();
                }
            }
            // Sends the request if it has not been sent yet and blocks until the status line
            // arrives. An IOException here goes to the catch with the status code still 0.
            int responseCode = connection.getResponseCode();
            response.setStatusCode(responseCode);
            response.setHeaders(connection.getHeaderFields());
            InputStream inputStream;
            // Only 2xx counts as success; for example 304 and 404 take the error branch.
            // setSuccess runs before the body is read, so the duration leaves out the read. If
            // reading then throws, the catch calls setSuccess(false) and a second report is sent.
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = connection.getInputStream();
                response.setSuccess(true);
            } else {
                // getErrorStream can return null when the server sent no error body, and then
                // responseBody stays null.
                inputStream = connection.getErrorStream();
                response.setException(new RuntimeException("HTTP错误: " + responseCode));
                response.setSuccess(false);
            }
            if (inputStream != null) {
                response.setResponseBody(readInputStream(inputStream));
            }
        } catch (Exception e) {
            response.setException(e);
            response.setSuccess(false);
        } finally {
            if (connection != null) {
                // Runs on every path and only after the body has been fully read.
                connection.disconnect();
            }
        }
        return response;
    }
    
    /**
     * 异步执行网络请求
     * @param config 网络请求配置
     * @param callback 回调接口
     */
    public static void executeAsync(NetworkConfig config, NetworkCallback callback) {
        if (PatchProxy.proxy(new Object[]{config, callback}, null, "com.base.flotingplot.http.NetworkUtils", true,
                10000167, new Class[]{NetworkConfig.class, NetworkCallback.class}, void.class).isSupported) {
            return;
        }
        // The patch check is repeated inside the task with its own method number, so the task body
        // can be replaced separately from the scheduling.
        executor.execute(() -> {
            if (PatchProxy.proxy(new Object[]{config, callback}, null, "com.base.flotingplot.http.NetworkUtils", true,
                    10000171, new Class[]{NetworkConfig.class, NetworkCallback.class}, void.class).isSupported) {
                return;
            }
            // Failures inside executeSync's try become a failed response rather than an exception,
            // so the post below is reached.
            NetworkResponse response = executeSync(config);
            // 在主线程回调结果
            mainHandler.post(new Runnable() {
                // The dispatcher finds this class by the binary name NetworkUtils$1, the only
                // anonymous class in NetworkUtils.
                public static ChangeQuickRedirect changeQuickRedirect;

                @Override
                public void run() {
                    if (PatchProxy.proxy(new Object[0], this, "com.base.flotingplot.http.NetworkUtils$1", false,
                            10000172, new Class[0], void.class).isSupported) {
                        return;
                    }
                    // With a null callback the request and its report still happen; only delivery
                    // is skipped. The choice between the two callbacks follows the 2xx rule in
                    // executeSync.
                    if (callback != null) {
                        if (response.isSuccessful()) {
                            callback.onSuccess(response);
                        } else {
                            callback.onFailure(response);
                        }
                    }
                }
            });
        });
    }
    
    /**
     * 构建带参数的URL
     * @param baseUrl 基础URL
     * @param parameters 参数Map
     * @return 完整的URL
     */
    private static String buildUrlWithParameters(String baseUrl, Map<String, String> parameters) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{baseUrl, parameters}, null, "com.base.flotingplot.http.NetworkUtils",
                true, 10000168, new Class[]{String.class, Map.class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        if (parameters != null && !parameters.isEmpty()) {
            StringBuilder builder = new StringBuilder(baseUrl);
            // If the base URL already has a "?", every parameter is joined with "&". Example: base
            // "/a?x=1" with {y: "b c"} gives "/a?x=1&y=b+c", and base "/a" gives "/a?y=b+c". A
            // null key or value makes URLEncoder throw NullPointerException, which executeSync
            // catches.
            boolean isFirst = !baseUrl.contains("?");
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                if (isFirst) {
                    builder.append("?");
                    isFirst = false;
                } else {
                    builder.append("&");
                }
                try {
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            baseUrl = builder.toString();
        }
        return baseUrl;
    }
    
    /**
     * 读取输入流内容
     * @param inputStream 输入流
     * @return 字符串内容
     * @throws IOException IO异常
     */
    private static String readInputStream(InputStream inputStream) throws IOException {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{inputStream}, null, "com.base.flotingplot.http.NetworkUtils",
                true, 10000169, new Class[]{InputStream.class}, String.class);
        if (result.isSupported) {
            return (String) result.result;
        }
        // Each line is followed by "\n", so "\r\n" endings become "\n" and a body without a final
        // newline gains one.
        StringBuilder builder = new StringBuilder();
        // Closing the reader also closes the connection's stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        }
        return builder.toString();
    }
    
    /**
     * 检查是否需要请求体
     * @param method 请求方法
     * @return 是否需要请求体
     */
    private static boolean needsRequestBody(String method) {
        PatchProxyResult result = PatchProxy.proxy(new Object[]{method}, null, "com.base.flotingplot.http.NetworkUtils",
                true, 10000170, new Class[]{String.class}, boolean.class);
        if (result.isSupported) {
            return (Boolean) result.result;
        }
        // The match is case-sensitive, but NetworkConfig.method upper-cases its input, so "post"
        // still matches. DELETE and other methods send no body.
        return "POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method);
    }
}
