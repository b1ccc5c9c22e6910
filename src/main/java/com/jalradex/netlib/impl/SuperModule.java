/*
 * Base class for endpoint calls. post looks up a URLModel by function name, builds the body from
 * Utils.baseJson plus the given key/value pairs, and encrypts it with AccelKey. run, executed on a
 * worker thread, calls sendRequest up to the model's retry count, with a pause after each attempt,
 * and stops once a success is recorded. Each attempt reports to requestSuccess, requestFailed or
 * netError. These count the replies and forward one outcome to the subclass's doneSuccess,
 * doneFailed or networkError.
 */
package com.jalradex.netlib.impl;

import android.text.TextUtils;

import com.jalradex.netlib.AccelKey;
import com.jalradex.netlib.interfaces.CallBackInterface;
import com.jalradex.netlib.model.ModelParams;
import com.jalradex.netlib.model.URLModel;
import com.jalradex.netlib.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SuperModule implements Runnable, CallBackInterface {
    private final String TAG = "SuperModule";
    private URLModel model;
    private String params;
    private ModelParams[] modelParams;

    /**
     * post replaces this with the model's retry count. It is also the reply count at which a
     * failure gets reported.
     */
    private int retryCount = 1;
    /**
     * Set by the first reply that reaches requestSuccess, even one whose status is not 200. Once
     * set, it stops the retry loop and suppresses later failure reports.
     */
    private boolean threadRunResult = false;
    /**
     * The number of attempts started; run stops once it reaches retryCount.
     */
    private int threadIndex;
    /**
     * Replies of every kind counted so far, shared by the three report methods.
     */
    private int returnCount = 0;
    /**
     * Each report method synchronizes on its own lock, so the three paths are not serialized
     * against one another.
     */
    private Object successLock = new Object();
    private Object failedLock = new Object();
    private Object neterrorLock = new Object();

    protected void post(String fun, ModelParams... modelParamses) {
        this.model = Utils.getModel(fun);
        this.modelParams = modelParamses;

        if (model == null) {
            // An unknown function name reports failure at once and leaves params unset.
            doneFailed("请求地址不存在");
        } else {
            retryCount = model.getRetryCount();

            try {
                JSONObject json = Utils.baseJson();
                if (modelParamses != null) {
                    for (ModelParams s : modelParamses) {
                        json.put(s.getKey(), s.getValue());
                    }
                }
                // Removes each run of three backslashes followed by a quote, then any remaining
                // run of three backslashes, from the JSON text before it is encrypted.
                String res = json.toString().replace("\\\\\\\"", "").replace("\\\\\\", "");
                this.params = AccelKey.encryptParams(res);

            } catch (JSONException e) {
                this.params = "";
            }
        }
    }

    protected void post(String fun, String platformid) {
        // This overload only sets the model, leaving params and modelParams unset and retryCount
        // unchanged.
        this.model = Utils.getModel(fun, platformid);
    }

    private void startThread() {
        try {
            JSONObject json = Utils.baseJson();
            if (modelParams != null) {
                for (ModelParams s : modelParams) {
                    json.put(s.getKey(), s.getValue());
                }
            }
            // Counts the attempt before sending, and any exception escaping from here reports a
            // failure.
            threadIndex++;
            sendRequest();
        } catch (Exception e) {
            doneFailed("请求接口错误");
        }
    }

    @Override
    public void run() {
        boolean runFlag = true;
        while (runFlag) {
            if (threadRunResult) {
                break;
            } else {
                // With retryCount 3 there are at most three attempts, each followed by a sleep of
                // the model's interval, unless a success lands first.
                if (threadIndex >= retryCount) {
                    break;
                } else {
                    startThread();
                    try {
                        Thread.sleep(model.getIntervalTime());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    protected void sendRequest() {
        try {
            // The model URL is a comma-separated list, and one entry is picked at random for each
            // attempt. An entry of the form url|host connects to url but sends host as the Host
            // header.
            String[] regions = model.getUrl().split(",");
            Random random = new Random();
            String region = regions[random.nextInt(regions.length)];
            URL url;
            String addr = null;
            if (region.indexOf("|") > 0) {
                String[] addrs = region.split("\\|");
                url = new URL(addrs[0]);
                addr = addrs[1];
            } else {
                url = new URL(region);
            }

            HttpURLConnection connection = (HttpURLConnection) url
                    .openConnection();

            connection.setDoOutput(true);

            connection.setDoInput(true);

            connection.setRequestMethod("POST"); // 设置请求方式

            connection.setUseCaches(false); // Post请求不能使用缓存

            connection.setInstanceFollowRedirects(true);

            connection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded"); // 配置本次连接的Content_type，配置为application/x-www-form-urlencoded的

            connection.setRequestProperty("Connection", "close");

            connection.setRequestProperty("Content_Length", ""
                    + "".getBytes().length);

            if (addr != null) {
                connection.setRequestProperty("Host", addr);
            }

            // The model's timeout is in seconds; 10 becomes 10000 ms for both connect and read.
            connection.setConnectTimeout(model.getTimeout() * 1000); // 设置连接超时时间

            connection.setReadTimeout(model.getTimeout() * 1000); // 设置读取超时时间

            connection.connect(); // 建立URLConnection实际的连接

            DataOutputStream out = new DataOutputStream(
                    connection.getOutputStream()); // 获得输出流，向服务器写入数据

            out.writeBytes(params);

            out.flush();

            out.close(); // 关闭流

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream())); // 获得服务端相应中的数据流，读取返回的数据

            StringBuffer buffer = new StringBuffer("");

            String temp = null;

            // Lines are joined with no separator, so the line breaks are dropped before
            // decryption.
            while ((temp = reader.readLine()) != null) {

                buffer.append(new String(temp.getBytes(), "utf-8"));

            }

            String data = buffer.toString();

            reader.close(); // 关闭reader数据流

            connection.disconnect(); // 中断本次连接

            // An empty body counts as a request failure, not a network error.
            if (TextUtils.isEmpty(data)) {
                requestFailed("Data is empty!");
                return;
            }
            requestSuccess(data);
        } catch (Exception e) {
            e.printStackTrace();
            // Timeouts and malformed URLs count as network errors. Every other exception counts as
            // a request failure, including an IOException that getInputStream throws for an error
            // status.
            if (e instanceof SocketTimeoutException) {
                netError();
            } else if (e instanceof MalformedURLException) {
                netError();
            } else {
                requestFailed("The request is failed!");
            }
        }
    }

    private void requestSuccess(String data) {
        // Only the first success is processed. Decrypted JSON with status 200 goes to doneSuccess;
        // anything else goes to doneFailed with errmsg, or with "". For example,
        // {"status":500,"errmsg":"x"} gives doneFailed("x").
        synchronized (successLock) {
            returnCount++;
            if (!threadRunResult) {
                threadRunResult = true;
                try {
                    String result = AccelKey.decryptParams(data);
                    JSONObject jsonObject = new JSONObject(result);
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        doneSuccess(result);
                    } else {
                        if (jsonObject.has("errmsg")) {
                            try {
                                doneFailed(jsonObject.getString("errmsg"));
                            } catch (JSONException e) {
                                doneFailed("");
                            }

                        } else {
                            doneFailed("");
                        }
                    }
                } catch (JSONException e) {
                    doneFailed("");
                }
            }
        }
    }

    private void requestFailed(String errmsg) {
        synchronized (failedLock) {
            returnCount++;
            if (!threadRunResult) {
                // A failure is reported only when the reply count equals retryCount. With
                // retryCount 3, the first two failed attempts stay silent and the third is
                // reported.
                if (returnCount == retryCount) {
                    doneFailed(errmsg);
                }
            }
        }
    }

    private void netError() {
        synchronized (neterrorLock) {
            returnCount++;
            if (!threadRunResult) {
                // Failures and network errors share returnCount, so whichever kind of reply
                // arrives as number retryCount decides which callback fires.
                if (returnCount == retryCount) {
                    networkError();
                }
            }
        }
    }

}
