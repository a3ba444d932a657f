/*
 * Holds one API call's hosts, path and string parameters, and records the hosts that failed.
 * toJsonBody turns these into a JSON body with an extra filler pair from CryptoUtils.randomKey,
 * which ApiClient then encrypts. The host and failure lists are synchronized lists, and the
 * parameters sit in a ConcurrentHashMap.
 */
package app.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.util.CryptoUtils;

public class ApiRequest {
    /**
     * setHosts replaces this whole list, and ApiClient walks it in order.
     */
    private List<String> hosts = Collections.synchronizedList(new ArrayList<String>());
    private List<String> failedHosts = Collections.synchronizedList(new ArrayList<String>());
    private String path;
    private Random random = new Random();
    /**
     * ConcurrentHashMap rejects null keys and values, hence the null guard in putParam.
     */
    private Map<String, String> params = new ConcurrentHashMap<>();

    /**
     * 记录请求失败的host
     * @param host 请求失败的host
     */
    public void markHostFailed(String host) {
        failedHosts.add(host);
    }

    public void putParam(String key, String val) {
        if (key == null || val == null) return;
        params.put(key, val);
    }
    public List<String> getFailedHosts() {
        return failedHosts;
    }

    public List<String> getHosts() {
        return hosts;
    }

    /**
     * 获取请求参数
     * @return 请求参数的json字符串，其中混入随机的键值对
     */
    public String toJsonBody() {
        try {
            JSONObject jo = new JSONObject();
            // Key and value come from two separate randomKey calls.
            String key = CryptoUtils.randomKey();
            String val = CryptoUtils.randomKey();
            jo.put(key, val);

            //添加请求参数
            for (String k : params.keySet()) {
                jo.put(k, params.get(k));
                if (random.nextInt(2) == 0) {
                    jo.put(key, val);
                }
            }
            if (random.nextInt(2) == 0) {
                jo.put(key, val);
            }
            // "path" is written into the body too, so it replaces any parameter that is also named
            // "path".
            jo.put("path", path);
            jo.put(key, val);
            return jo.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getPath() {
        return path;
    }

    public void setHosts(List<String> hosts) {
        this.hosts = hosts;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
