package com.base.flotingplot.http;

/**
 * 网络请求回调接口
 */
public interface NetworkCallback {
    /**
     * 请求成功回调
     * @param response 网络响应对象
     */
    void onSuccess(NetworkResponse response);
    
    /**
     * 请求失败回调
     * @param response 网络响应对象
     */
    void onFailure(NetworkResponse response);
}
