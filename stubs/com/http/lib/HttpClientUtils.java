/*
 * Stand-in for the HTTP lib, handing on to OkHttp: doGet(baseUrl) builds a GET of
 * baseUrl + requestPath with the params as the query.
 */
package com.http.lib;

import com.http.lib.callback.StringCallback;
import com.http.lib.exception.HttpException;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpClientUtils {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static GetRequest doGet(String baseUrl) {
        return new GetRequest(baseUrl);
    }

    public static class GetRequest {
        private final String baseUrl;
        private String requestPath = "";
        private Map<String, Object> params;

        GetRequest(String baseUrl) {
            this.baseUrl = baseUrl;
        }

        public GetRequest setRequestPath(String requestPath) {
            this.requestPath = requestPath == null ? "" : requestPath;
            return this;
        }

        public GetRequest setParams(Map<String, Object> params) {
            this.params = params;
            return this;
        }

        public void execute(final StringCallback callback) {
            HttpUrl.Builder url = HttpUrl.get(baseUrl + requestPath).newBuilder();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        url.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
            final Request request = new Request.Builder().url(url.build()).get().build();
            CLIENT.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    callback.onError(request, new HttpException(-1, e.getMessage(), e));
                    callback.onFinish();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        String body = response.body() == null ? "" : response.body().string();
                        if (response.isSuccessful()) {
                            callback.onSuccess(request, body);
                        } else {
                            callback.onError(request, new HttpException(response.code(), body, null));
                        }
                    } finally {
                        response.close();
                        callback.onFinish();
                    }
                }
            });
        }
    }
}
