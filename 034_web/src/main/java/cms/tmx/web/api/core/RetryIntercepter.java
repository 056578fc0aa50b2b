/*
 * An OkHttp interceptor that sends a request again while its response is not successful, up to
 * maxRetry extra attempts, and returns the last response either way.
 */
package cms.tmx.web.api.core;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Retries are counted separately for each request; after maxRetry retries of a request, its
 * failure is returned without retrying.
 */
public class RetryIntercepter implements Interceptor{
    private static final Logger logger = LogManager.getLogger(RetryIntercepter.class);
    // 重试次数上限
    public int MAX = 3;
    public int maxRetry;// 最大重试次数

    // 设置请求重试次数，超过上限时取上限
    public RetryIntercepter(int maxRetry) {
        // The cap is applied once here, so asking for 5 retries stores 3, and changing MAX later
        // leaves maxRetry as it is.
        if (maxRetry > MAX) {
            maxRetry = MAX;
        }
        this.maxRetry = maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        int retryNum = 0;// 本次请求已重试次数
         logger.info("retryNum="+retryNum);
        Response response = chain.proceed(request);
        // With maxRetry 2 and every call failing, the request goes out three times: once before
        // the loop and twice inside it.
        while (!response.isSuccessful() && retryNum < maxRetry) {

            retryNum++;
            // The failed response is closed before the next attempt so its connection resources
            // are released.
            if (response.body() != null)
               response.close();
            
            response = chain.proceed(request);
        }
        return response;
    }
}
