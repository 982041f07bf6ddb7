/*
 * Builds the outgoing HTTP POST for a model instance and applies that instance's authentication
 * scheme. createPost decrypts the task body if needed, merges custom parameters and headers into
 * it, then passes it to auth; the body auth returns becomes the entity unless one is already set.
 * auth dispatches on the AuthorizationType. The Baidu and XmindAI branches use access tokens that
 * are cached with an expiry and refreshed under a distributed lock. The DOUBAO branch signs a
 * separate request with the Volcengine V4 signer and copies its headers and entity back.
 */
package kd.ai.aicc.core;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.aicc.core.dao.TaskDao;
import kd.ai.aicc.core.domain.Instance;
import kd.ai.aicc.core.domain.Service;
import kd.ai.aicc.core.domain.Task;
import com.volcengine.auth.ISignerV4;
import com.volcengine.auth.impl.SignerV4Impl;
import com.volcengine.model.Credentials;
import com.volcengine.service.SignableRequest;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class Authorization {

    private static Log logger = LogFactory.getLog(Authorization.class);

    private Authorization() {}

    // 对创建的连接进行增强,对请求进行签名鉴权
    public static String auth(HttpPost request, Instance instance, Task task, String requestBody) {
        // Returns the body to send: unchanged for most types, or whatever the Tencent helpers
        // return; NONE and XUNFEI_SPARK reach the empty default branch and also return the input
        // body.
        AuthorizationType authType = instance.getAuthType();
        switch (authType) {
            case API2SIGN:
                Utils.openApiSign(request, "", instance.getSecretKey(), instance.getProxyUserSecretKey());
                break;
            case OAUTHTOKEN:
                Utils.oAuth2Token(request, instance.getSecretKey());
                break;
            case APIKEY:
                Utils.azureApiKeyToken(request, instance.getSecretKey());
                break;
            case XMINDAI:
                // XmindAI uses the same helper as OAUTHTOKEN, but with a cached token fetched from
                // the auth endpoint instead of the stored secret.
                String apiKey = getXmindAIToken(instance,0);
                Utils.oAuth2Token(request, apiKey);
                break;
            case BAIDU:
                String accessToken = getBaiduAccessToken(instance, 0);
                if (accessToken != null) {
                    String url = instance.getModelUrl();
                    if (url.contains("?")) {
                        url += "&access_token=" + accessToken;
                    } else {
                        url += "?access_token=" + accessToken;
                    }
                    request.setURI(URI.create(url));
                }
                break;
            case AWS_SIGN_V4:
                Utils.awsSignV4(request, instance, task, requestBody);
                break;
            case TENCENT_HUNYUAN_V1:
               // Both Tencent branches return the helper's result directly instead of reaching the
               // final return, so createPost sends whatever string the helper returns.
               return Utils.tencentAuthV1(request, instance.getProxyUserSecretKey(), instance.getClientId(),
                        instance.getSecretKey(), requestBody);
            case TENCENT_HUNYUAN_PRO_V3:
                return Utils.tencentAuthV3(request, instance.getClientId(), instance.getSecretKey(), requestBody);
            case KINGDEE:
                Utils.getKingdeeHeader(request, instance.getSecretKey(), requestBody);
                break;
            case DOUBAO:
                String ak = instance.getClientId();
                String sk = instance.getSecretKey();
                String modelUrl = instance.getModelUrl();
                // Builds and signs its own request from the body, then copies headers, timeouts
                // and entity onto this one; no break follows, so control passes into the empty
                // default and the input body is returned.
                prepareDouBaoRerankRequest(request,ak,sk,modelUrl,requestBody);
            default:
        }

        return requestBody;
    }

    public static HttpPost createPost(Instance instance,Task task){
        HttpPost httpPost = new HttpPost(instance.getModelUrl());
        String requestBody = task.getRequestBody();
        // Task bodies may be stored encrypted; they are decoded first because prepareParamHeader
        // parses the body as JSON.
        boolean isEncrypted = Encrypters.isEncrypted(requestBody);
        if (isEncrypted){
            requestBody = Encrypters.decode(requestBody);
        }
        // Merging must come before auth so that schemes which sign the body sign the final text;
        // the DOUBAO branch's setHeader later replaces any same-named header added here.
        requestBody = prepareParamHeader(httpPost, instance, task, requestBody);

        requestBody = Authorization.auth(httpPost, instance, task, requestBody);

        // DOUBAO already sets the entity to the merged body it signed, so only the other types get
        // the signed body as their entity here.
        if(null == httpPost.getEntity()) {
            httpPost.setEntity(new StringEntity(requestBody, ContentType.APPLICATION_JSON));
        }

        return httpPost;
    }

    public static String prepareParamHeader(HttpPost httpPost,Instance instance,Task task,String requestBody){
        // Rewrites the body as a map. Custom params only fill keys the body lacks, so the task's
        // own values win, e.g. body {"a":1} with custom {"a":2,"b":3} gives {"a":1,"b":3}. The
        // service's model config fills "model" only when the body has no non-null model. Custom
        // headers use addHeader, so they sit alongside any existing header of the same name.
        String customParam = instance.getCustomParam();
        String customHeader = instance.getCustomHeader();
        Map<String,Object> bodyMap = JSON.parseObject(requestBody,Map.class);
        Service service = task.getService();
        String serviceModelConfig = null;
        if(service != null){
            serviceModelConfig = service.getModelConfig();

        }
        if(StringUtils.isNotEmpty(customParam)) {
            Map<String,Object> customParamMap = JSON.parseObject(customParam,Map.class);
            for(Map.Entry<String,Object> entry : customParamMap.entrySet()){
                String key = entry.getKey();
                Object value = entry.getValue();
                if(!bodyMap.containsKey(key)){
                    bodyMap.put(key,value);
                }
            }
        }
        if((bodyMap.get("model") == null) && StringUtils.isNotEmpty(serviceModelConfig)){
            bodyMap.put("model",serviceModelConfig);
        }
        if(StringUtils.isNotEmpty(customHeader)){
            Map<String,Object> customHeaderMap = JSON.parseObject(customHeader,Map.class);
            for(Map.Entry<String,Object> entry : customHeaderMap.entrySet()){
                httpPost.addHeader(entry.getKey(),entry.getValue().toString());
            }
        }
        // The task now carries the merged plain JSON, which updatePrepareParam persists; the same
        // serialization is what gets returned.
        task.setRequestBody(JSON.toJSONString(bodyMap));
        TaskDao.updatePrepareParam(task);
        return JSON.toJSONString(bodyMap);
    }


    public static String getBaiduAccessToken(Instance instance, int tryCount) {
        // Token and expiry are cached per instance id. A token is used only while the current
        // millisecond time is before the stored expiry; a missing expiry counts as 0, which forces
        // removal and a refresh.
        String accessToken = CacheHelper.getString(Constant.BAIDU_ACCESS_TOKEN + "_" + instance.getId());
        if (accessToken != null) {
            String expireTimeStr = CacheHelper.getString(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME + "_" + instance.getId());
            long expire = Long.parseLong(expireTimeStr == null ? "0" : expireTimeStr);
            if (System.currentTimeMillis() < expire) {
                return accessToken;
            } else {
                CacheHelper.removeKey(Constant.BAIDU_ACCESS_TOKEN + "_" + instance.getId());
                CacheHelper.removeKey(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME + "_" + instance.getId());
            }
        }

        // 尝试重试3次依旧无法获取到AccessToken则报错,那么抛出异常
        if (tryCount > 3) {
            // Calls with tryCount 0 to 3 may each fail to get the lock and sleep, so after four
            // failed attempts (about four seconds) the fifth call ends here unless its cache check
            // found a token first.
            throw new KDBizException(Constant.GET_BAIDUTOKEN_ERROR);
        }

        // 获取分布式锁
        boolean locked = DistributeLocker.lock(Constant.BAIDU_ACCESS_TOKEN_LOCK + "_" + instance.getId());

        // Only the lock holder calls the auth endpoint; the others sleep and re-enter, where the
        // cache check can pick up the token the holder stored.
        if (locked) {
            try {
                HashMap<String, String> dataMap = new HashMap<>();
                dataMap.put("client_id", instance.getClientId());
                dataMap.put("client_secret", instance.getSecretKey());
                long startTime = System.currentTimeMillis();
                String authUrl = instance.getAuthUrl();
                logger.info("baidu getToken url:{}",authUrl);
                String result = Utils.postByUrlEncodedForm(authUrl, null,
                        dataMap);

                JSONObject resultObj = JSON.parseObject(result);

                // An empty response parses to null and yields a null token, which auth treats as
                // having no token.
                if (resultObj == null) {
                    return null;
                }
                // 未返回access_token时抛出鉴权错误
                if (!resultObj.containsKey("access_token")) {
                    String errMsg = resultObj.getString("error_description");
                    throw new KDBizException(Constant.baiduAuthenticationError(errMsg));
                }

                accessToken = resultObj.getString("access_token");

                long expiresIn = resultObj.getLong("expires_in");
                // Expiry is the request start time plus expires_in as returned, e.g. a start of
                // 1,000,000 and expires_in of 2,592,000 give 3,592,000.
                long expireTime = startTime + expiresIn;
                CacheHelper.putString(Constant.BAIDU_ACCESS_TOKEN + "_" + instance.getId(), accessToken);
                CacheHelper.putString(Constant.BAIDU_ACCESS_TOKEN_EXPIRE_TIME + "_" + instance.getId(), String.valueOf(expireTime));
                return accessToken;
            } finally {
                // Released in finally so that a failed or throwing fetch does not leave other
                // callers waiting on the lock.
                DistributeLocker.releaseLock(Constant.BAIDU_ACCESS_TOKEN_LOCK + "_" + instance.getId());
            }
        } else {
            // 获取不到锁，等待1秒后重试
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a business
                // exception.
                Thread.currentThread().interrupt();
                throw new KDBizException(Constant.internalError(e.getMessage()));
            }
            // Recursion depth is bounded by the tryCount check above.
            return getBaiduAccessToken(instance, tryCount + 1);
        }

    }

    public static String getXmindAIToken(Instance instance,int tryCount) {
        // Unlike the Baidu path, the token, expiry and lock use fixed keys with no instance id, so
        // all instances share one cached XmindAI token.
        String accessToken = CacheHelper.getString(Constant.XMINDAI_ACCESS_TOKEN);
        if (accessToken != null) {
            String expireTimeStr = CacheHelper.getString(Constant.XMINDAI_ACCESS_TOKEN_EXPIRE_TIME);
            long expire = Long.parseLong(expireTimeStr == null ? "0" : expireTimeStr);
            if (System.currentTimeMillis() < expire) {
                return accessToken;
            } else {
                CacheHelper.removeKey(Constant.XMINDAI_ACCESS_TOKEN);
                CacheHelper.removeKey(Constant.XMINDAI_ACCESS_TOKEN_EXPIRE_TIME);
            }
        }
        // 尝试重试3次依旧无法获取到AccessToken则报错,那么抛出异常
        if (tryCount > 3) {
            // Uses the same error constant as the Baidu path, after the same four waits.
            throw new KDBizException(Constant.GET_BAIDUTOKEN_ERROR);
        }

        // 获取分布式锁
        boolean locked = DistributeLocker.lock(Constant.XMINDAI_ACCESS_TOKEN_LOCK);

        if (locked) {
            //调用认证，并将access_Token放到缓存中
            //拼接query参数转化为编码后的字符串
            try {
                long startTime = System.currentTimeMillis();
                String fullUrl = null;
                try {
                    String clientSecret = instance.getSecretKey();
                    // Credentials go as GET query parameters; only the secret is URL-encoded, and
                    // the client id is appended as is.
                    fullUrl = instance.getAuthUrl()+
                            "?clientId="+instance.getClientId()+
                            "&clientSecret="+ URLEncoder.encode(clientSecret, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    throw new KDBizException("url encode错误");
                }
                //发送Get请求后获取结果
                String result = Utils.doGet(fullUrl, null);
                JSONObject resultObj = JSON.parseObject(result);
                // 未返回access_Token时抛出鉴权错误; an empty body parses to null
                if (resultObj == null || !resultObj.containsKey("access_Token")) {
                    String errMsg = resultObj == null ? null : resultObj.getString("error_description");
                    throw new KDBizException(Constant.xmindAiAuthenticationError(errMsg));
                }

                // The field name is matched with its exact case, access_Token, both in the check
                // above and here.
                accessToken = resultObj.getString("access_Token");

                long expiresIn = resultObj.getLong("expires_in");
                // Same expiry arithmetic as the Baidu path: request start time plus the returned
                // expires_in.
                long expireTime = startTime + expiresIn;
                CacheHelper.putString(Constant.XMINDAI_ACCESS_TOKEN, accessToken);
                CacheHelper.putString(Constant.XMINDAI_ACCESS_TOKEN_EXPIRE_TIME, String.valueOf(expireTime));
                return accessToken;
            } finally {
                DistributeLocker.releaseLock(Constant.XMINDAI_ACCESS_TOKEN_LOCK);
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new KDBizException(Constant.internalError(e.getMessage()));
            }
            return getXmindAIToken(instance, tryCount + 1);
        }
    }

    public static void prepareDouBaoRerankRequest(HttpPost request, String ak, String sk, String modelUrl, String body) {
        // Signing needs scheme, host and path as separate parts, hence parseUrl; the signed
        // request carries the same body and JSON headers that will be sent.
        try {

            String[] parseUrl = parseUrl(modelUrl);
            if (null == parseUrl) {
                // This exception is caught below and rethrown wrapped in a RuntimeException, like
                // any signing failure.
                throw new KDBizException(ResManager.loadKDString("url encode错误", "Authorization_15174999", Constant.PROJECT_NAME));
            }

            String scheme = parseUrl[0];
            String host = parseUrl[1];
            String rerankPath = parseUrl[2];

            SignableRequest signableRequest = new SignableRequest();
            signableRequest.setMethod("POST");
            signableRequest.setHeader("Accept", "application/json");
            signableRequest.setHeader("Content-Type", "application/json");
            signableRequest.setHeader("Host", host);
            signableRequest.setEntity(new StringEntity(body, "utf-8"));

            // 设置URI
            URIBuilder builder = signableRequest.getUriBuilder();
            builder.setScheme(scheme);
            builder.setHost(host);
            builder.setPath(rerankPath);

            // Socket timeout 120000 ms and connect timeout 12000 ms; this config is copied onto
            // the real request below and replaces its own.
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(120000).setConnectTimeout(12000).build();
            signableRequest.setConfig(requestConfig);

            // 构造Credentials对象
            Credentials credentials = new Credentials("cn-north-1", "air");
            // Region and service name are fixed in the constructor; only the key pair comes from
            // the instance, clientId as access key and secret key as secret.
            credentials.setAccessKeyID(ak);
            credentials.setSecretAccessKey(sk);

            // 创建一个 ISigner 对象
            ISignerV4 signer = new SignerV4Impl();
            // 调用 sign 方法请求签名，获取鉴权必需的Header信息
            signer.sign(signableRequest, credentials);


            logger.info("prepareDouBaoRerankRequest headers:{}", Arrays.stream(signableRequest.getAllHeaders()).map( e -> e.getName() + ":" + e.getValue()).collect(Collectors.joining(";\n")));

            request.setConfig(signableRequest.getConfig());
            // The entity must be the exact UTF-8 bytes that were signed, so the signed request's
            // entity is reused rather than rebuilt.
            request.setEntity(signableRequest.getEntity());

            // setHeader replaces same-named headers on the request, including custom headers added
            // by prepareParamHeader.
            for (Header header : signableRequest.getAllHeaders()) {
                request.setHeader(header.getName() , header.getValue());
            }

        } catch (Exception e) {
            logger.error("prepareDouBaoRerankRequest error", e);
            throw new RuntimeException(e);
        }
    }
    public static String[] parseUrl(String urlString) {
        try {

            URI uri = new URI(urlString);

            String protocol = uri.getScheme();
            String domain = uri.getHost();
            if (uri.getPort() != -1) {
                // 处理端口号
                domain += ":" + uri.getPort();
            }
            String path = uri.getRawPath();
            if (uri.getQuery() != null) {
                path += "?" + uri.getQuery();
            }

            if (path == null || path.isEmpty()) {
                path = "/";
            }

            return new String[]{protocol, domain, path};
        } catch (URISyntaxException e) {
            logger.error("URL格式错误: " + e.getMessage());
            return null;
        }
    }

}
