package cn.lorleto.fx.web.component;

import cn.lorleto.fx.common.lang.util.MapUtils;
import cn.lorleto.fx.common.lang.util.ObjectUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.fx.web.configuration.ProxyProperties;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.web.bind.annotation.RequestMethod;

@Component("ad-HttpTemplate")
public class HttpTemplate {
    private static final Logger log = LoggerFactory.getLogger(HttpTemplate.class);
    /**
     * 默认编码方式
     */
    public static final String   DEF_CHARSET          = "utf-8";
    /**
     * 协议类型 http
     */
    public static final String   PROTOCOL_HTTP        = "http";
    /**
     * 协议类型 https
     */
    public static final String   PROTOCOL_HTTPS       = "https";
    /**
     * 代理配置
     */
    private final ProxyProperties proxyProperties;

    @Autowired
    public HttpTemplate(ProxyProperties proxyProperties) {
        this.proxyProperties = proxyProperties;
    }

    /**
     * get 方式调用，默认处理重定向问题
     * @param url url with params
     * @return get result
     */
    public String get(final String url) {
        return getWithRedirect(url);
    }

    /**
     * get 方式调用，处理重定向
     * @param url url with params
     * @return get result
     */
    public String getWithRedirect(final String url) {
        return get(url, true);
    }

    /**
     * get 方式调用，不处理重定向
     * @param url url with params
     * @return get result
     */
    public String getWithoutRedirect(final String url) {
        return get(url, false);
    }

    /**
     * get 方式调用
     * @param url               url with params
     * @param supportedRedirect is supported redirect
     * @return get result
     */
    public String get(final String url, final boolean supportedRedirect) {
        try {
            log.info("url {}", url);
            HttpRequest request = buildRequest(url, RequestMethod.GET);
            HttpClient client = getHttpClient(url, supportedRedirect);
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return response.body();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * post 方式调用，默认处理重定向问题
     * @param url    url without params
     * @param params post params
     * @return post result
     */
    public String post(final String url, final Map<String, String> params) {
        return postWithRedirect(url, params);
    }

    /**
     * post 方式调用，默认处理重定向问题
     * @param url    url without params
     * @param params post params
     * @return post result
     */
    public String postWithRedirect(final String url, final Map<String, String> params) {
        return post(url, params, true);
    }

    /**
     * post 方式调用，不处理重定向问题
     * @param url    url without params
     * @param params post params
     * @return post result
     */
    public String postWithoutRedirect(final String url, final Map<String, String> params) {
        return post(url, params, false);
    }

    /**
     * post 方式调用
     * @param url               url
     * @param params            params
     * @param supportedRedirect is supported redirect
     * @return post result
     */
    public String post(final String url, final Map<String, String> params, final boolean supportedRedirect) {
        try {
            HttpRequest request = buildRequest(url, RequestMethod.POST, params);
            HttpClient client = getHttpClient(url, supportedRedirect);
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return response.body();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * post 方式调用
     * @param url               url
     * @param params            参数，json格式
     * @param supportedRedirect is supported redirect
     * @return post result
     */
    public String postJson(final String url, final JSONObject params, final boolean supportedRedirect) {
        try {
            HttpRequest request = buildRequest(url, RequestMethod.POST, params);
            HttpClient client = getHttpClient(url, supportedRedirect);
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return response.body();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 判断 url 是否为内网地址，满足以下任一条件即返回 true
     * <p>
     * 域名以 127.0.0.1、192.168、localhost 开头
     * <p>
     * url 形如 http://host:port/
     * @param url url
     * @return true if it is a lan url
     */
    public boolean isLan(final String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        String domain = getDomain(url);
        return domain.startsWith("127.0.0.1") || domain.startsWith("192.168") || domain.startsWith("localhost")
                || url.matches("http(s)?://[\\w-_]+:\\d+/");
    }

    /**
     * 获取url的域名，isLan方法中借用此路
     * @param url which url to determine
     * @return 获取url的域名地址
     */
    public String getDomain(final String url) {
        String domain = url;
        // Any string starting with "http" gets stripped, including a host name like
        // "httpbin.org/x" that has no scheme.
        if (domain.startsWith("http")) {
            // 取去除前缀
            domain = domain.substring(domain.indexOf(":") + 1).replaceFirst("^/+", "");
        }
        if (domain.contains("/")) {
            domain = domain.substring(0, domain.indexOf("/"));
        }
        return domain;
    }

    private HttpRequest buildRequest(final String url, final RequestMethod method,
            final JSONObject params) throws URISyntaxException, IllegalArgumentException {
        Map<String, String> header = new HashMap<>(1);
        header.put("Content-Type", "application/json");
        // The Content-Type header is never empty here, so the empty-header check further down does
        // not trigger.
        return buildRequest(url, method, DEF_CHARSET, header, params.toJSONString());
    }

    private HttpRequest buildRequest(final String url, final RequestMethod method, final String charset,
            Map<String, String> header,
            final JSONObject params) throws URISyntaxException, IllegalArgumentException {
        // The JSON body is only for non-GET methods. A GET request would carry no body.
        if (method == RequestMethod.GET) {
            throw new IllegalArgumentException();
        }
        header = ObjectUtils.defaultIfNull(header, new HashMap<>(1));
        header.put("Content-Type", "application/json");
        return buildRequest(url, method, charset, header, params.toJSONString());
    }

    private HttpRequest buildRequest(final String url, final RequestMethod method)
            throws UnsupportedEncodingException, URISyntaxException,
            IllegalArgumentException {
        return buildRequest(url, method, null, null, (Map<String, String>)null);
    }

    private HttpRequest buildRequest(final String url, final RequestMethod method,
            final Map<String, ?> params) throws URISyntaxException, IllegalArgumentException,
            UnsupportedEncodingException {
        return buildRequest(url, method, null, null, params);
    }

    private HttpRequest buildRequest(final String url, final RequestMethod method, final String charset,
            Map<String, String> header,
            final Map<String, ?> params) throws URISyntaxException, UnsupportedEncodingException, IllegalArgumentException {
        // With a null charset, values are encoded as utf-8, and a GET request declares that
        // charset in its header.
        final String paramCharset = StringUtils.defaultString(charset, DEF_CHARSET);
        final StringBuilder rawBuilder = new StringBuilder();
        // init params
        if (MapUtils.isNotEmpty(params)) {
            for (String key : params.keySet()) {
                // Keys are not encoded, only values. A null value throws NullPointerException,
                // which the public callers catch and turn into "".
                rawBuilder.append(key).append("=").append(URLEncoder.encode(params.get(key).toString(), paramCharset))
                        .append("&");
            }
        }
        // Drops the trailing "&" after the last pair, so "a=1&b=2&" becomes "a=1&b=2".
        if (rawBuilder.length() > 0) {
            rawBuilder.setLength(rawBuilder.length() - 1);
        }

        header = ObjectUtils.defaultIfNull(header, new HashMap<>(1));
        // init header
        if (method == RequestMethod.GET) {
            header.put("Content-Type", "text/plain;charset=" + paramCharset);
        } else {
            header.put("Content-Type", "application/x-www-form-urlencoded");
        }
        return buildRequest(url, method, charset, header, rawBuilder.toString());
    }

    private HttpRequest buildRequest(String url, RequestMethod method, String charset, Map<String, String> header,
            String rawParams) throws URISyntaxException, IllegalArgumentException {
        Validate.notBlank(url);
        Validate.notNull(method);
        HttpRequest.Builder builder = HttpRequest.newBuilder().uri(new URI(url));
        // Every overload fills Content-Type before this point, so this only fails if a caller
        // passes an empty map without going through them.
        if (MapUtils.isEmpty(header)) {
            throw new IllegalArgumentException("header 必须设置");
        }
        for (String name : header.keySet()) {
            builder.header(name, header.get(name));
        }
        // With no parameters a non-GET method is sent as POST with an empty body.
        if (StringUtils.isNoneBlank(rawParams)) { // 有参数时
            switch (method) {
                case GET:
                    url = url + (url.contains("?") ? "&" : "?") + rawParams;
                    builder.uri(new URI(url)).GET();
                    break;
                case POST:
                case PUT:
                case DELETE:
                    // PUT and DELETE are sent as POST here. Only the body is set, not the method
                    // name passed in.
                    builder.POST(HttpRequest.BodyPublishers.ofString(rawParams));
                    break;
                default:
                    throw new RuntimeException("method unsupported!");
            }
        } else if (method != RequestMethod.GET) {
            builder.POST(HttpRequest.BodyPublishers.noBody());
        }
        return builder.build();
    }

    /**
     * 获取json对象
     * @param url url
     * @return JSONObject
     */
    public JSONObject getJson(String url) {
        String json = get(url);
        // An empty response from a failed get makes parse return null, so callers get null rather
        // than an exception.
        return (JSONObject) JSONObject.parse(json);
    }

    /**
     * 获取数组
     * @param url url
     * @return JSONArray
     */
    public JSONArray getJsonArray(String url) {
        String json = get(url);
        return JSONArray.parseArray(json);
    }

    /**
     * 获取对象列表
     * @param url url
     * @param cls 元素类型
     * @param <T> T
     * @return List
     */
    public <T> List<T> getArray(String url, Class<T> cls) {
        String json = get(url);
        return JSON.parseArray(json, cls);
    }

    /**
     * cls 获取对象
     * @param url url
     * @param clazz   clazz
     * @param <T>   T
     * @return T
     */
    public <T> T getObject(String url, Class<T> clazz) {
        return JSON.parseObject(get(url), clazz);
    }


    /**
     * 按类型引用获取对象
     * @param url url
     * @param reference type reference
     * @param <T>   T
     * @return T
     */
    public <T> T getObject(String url, TypeReference<T> reference) {
        return JSON.parseObject(get(url), reference);
    }

    /**
     * 从url 下载到指定的文件
     * @param url  url of downloader
     * @param dest which dest the file will store
     */
    public void download(final String url, final String dest) {
        OutputStream out = null;
        try {
            // The old file is deleted before the request is sent. A failed download removes the file
            // and throws IllegalStateException.
            FileUtils.deleteQuietly(new File(dest));
            out = new BufferedOutputStream(new BufferedOutputStream(new FileOutputStream(dest)));
            copy(url, out);
        } catch (URISyntaxException | InterruptedException | IOException e) {
            e.printStackTrace();
            IOUtils.closeQuietly(out);
            out = null;
            FileUtils.deleteQuietly(new File(dest));
            throw new IllegalStateException("download failed: " + url, e);
        } finally {
            if (out != null) {
                try {
                    // The finally block flushes and closes the file after a successful copy.
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * copy url content to stream
     * @param url which url of source
     * @param out where to copy
     * @throws IOException        when copy failed
     * @throws URISyntaxException when create uri failed
     * @throws InterruptedException when copy failed
     */
    public void copy(final String url, final OutputStream out) throws IOException,
            URISyntaxException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder().uri(new URI(url)).build();
        HttpClient client = getHttpClient(url, true);
        HttpResponse<InputStream> response =
                client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // An error status throws IOException instead of copying the error page.
        try (InputStream in = response.body()) {
            if (response.statusCode() / 100 != 2) {
                throw new IOException("copy failed, status " + response.statusCode());
            }
            IOUtils.copy(in, out);
        }
        // The caller owns out. It is flushed but not closed here.
        out.flush();
    }

    /**
     * A new client is built for every call. Proxy settings are read each time, so configuration
     * changes apply right away.
     */
    private HttpClient getHttpClient(String url, boolean supportedRedirect) {
        HttpClient.Builder builder = HttpClient.newBuilder();
        // LAN URLs, as decided by isLan, always go direct even when the proxy is enabled.
        if (!isLan(url) && proxyProperties.isEnable()) {
            // host 不为内网地址，且开启了代理
            Assert.hasText(proxyProperties.getHost(), "proxy host is required!");
            // Fails fast with IllegalArgumentException when the proxy is enabled but host or port
            // is missing. In the get and post methods this is caught and becomes "".
            Assert.isTrue(proxyProperties.getPort() > 0, "proxy post is required!");
            builder.proxy(ProxySelector.of(new InetSocketAddress(proxyProperties.getHost(), proxyProperties.getPort())));
            // Proxy authentication is used only when an account is set. getPassword() must then be
            // non-null, or the callback throws.
            if (StringUtils.isNoneBlank(proxyProperties.getAccount())) {
                //需要进行代理认证
                builder.authenticator(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxyProperties.getAccount(), proxyProperties.getPassword()
                                .toCharArray());
                    }
                });
            }
        }
        // ALWAYS also follows redirects from https to http. NEVER returns the 3xx response body as
        // it is.
        builder.followRedirects(supportedRedirect ? HttpClient.Redirect.ALWAYS : HttpClient.Redirect.NEVER);
        return builder.build();
    }
}
