/*
 * Turns an Elasticsearch low-level client Request and the intercepted RestClient into short
 * strings for a trace span: an API label made of the HTTP method plus the target index, the query
 * parameters, and the list of node hosts. RestClientEnhancerTracingHandler calls formatRpcApi on
 * every intercepted call and formatEndPoint only for sampled spans. The methods are static and
 * share nothing besides the logger and the charset constant.
 */
package com.alibaba.csp.pts.plugin.tracer.elasticsearch.v6x;

import com.taobao.csp.ahas.service.bridge.aop.plugin.InvokeEvent;
import com.taobao.csp.third.org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

import pts.shade.com.google.gson.JsonElement;
import pts.shade.com.google.gson.JsonObject;
import pts.shade.com.google.gson.JsonParser;
import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

public class ElasticSearchTracingAdapter {

    private final static Logger LOGGER = LoggerFactory.getLogger(ElasticSearchTracingAdapter.class);
    /**
     * Charset used to read a bulk request body into a string.
     */
    private final static String DECODE = "UTF-8";

    /**
     * request.getMethod() + index; for bulk requests the index is built from the
     * action and "_index" of each body line.
     */
    public static String formatRpcApi(Request request) {
        String index = "";
        // Matches endpoints ending in _bulk, with an optional leading path and trailing slash,
        // such as "_bulk", "/_bulk" or "logs/_bulk/"; only these have their body read.
        if (request.getEndpoint().matches("(.*/)?_bulk/?")) {
            HttpEntity entity = request.getEntity();
            if (entity != null) {
                StringWriter sw = new StringWriter();
                try {
                    // If reading fails, the error is logged and whatever was copied so far is
                    // still parsed below.
                    IOUtils.copy(entity.getContent(), sw, DECODE);
                } catch (IOException e) {
                    LOGGER.error("io exception, {}", e.getMessage());
                }
                // Bulk bodies are newline-delimited JSON. Only lines whose first key maps to an
                // object holding "_index" add "action#index,", so {"index":{"_index":"a"}}
                // followed by {"delete":{"_index":"b"}} yields "index#a,delete#b".
                String[] split = sw.toString().split("\\n");
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < split.length; i++) {
                    JsonElement jsonElement = JsonParser.parseString(split[i]);
                    Set<String> keys = jsonElement.getAsJsonObject().keySet();
                    if (!keys.isEmpty()) {
                        List<String> strings = new ArrayList<>(keys);
                        JsonObject jsonObject = jsonElement.getAsJsonObject();
                        JsonObject indexObj = null;
                        if (jsonObject.get(strings.get(0)) instanceof JsonObject) {
                            indexObj = jsonObject.get(strings.get(0)).getAsJsonObject();
                        }
                        if (indexObj != null && indexObj.has("_index")) {
                            if (indexObj.get("_index") != null) {
                                builder.append(strings.get(0)).append("#").append(indexObj.get("_index").getAsString()).append(",");
                            }
                        }
                    }
                }
                // Drops the trailing comma; with no matching lines the index stays empty and the
                // result is the method plus a space.
                index = builder.length() > 0 ? builder.substring(0, builder.length() - 1) : "";
            }
        } else {
            index = request.getEndpoint();
            // Takes the second slash-separated segment: "/my-index/_search" splits to "",
            // "my-index", "_search" and gives "my-index"; an endpoint without a slash, such as
            // "_cat", is used whole.
            if (index.indexOf("/") != -1 && index.split("/").length > 1) {
                index = index.split("/")[1];
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append(request.getMethod())
                .append(" ")
                .append(index);
        return sb.toString();
    }

    /**
     * Joins query parameters as "key=value," pairs in the map's iteration order and keeps the
     * trailing comma; an empty map gives an empty string.
     */
    public static String formatRpcParam(Request request) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> parameters = request.getParameters();
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            sb.append(entry.getKey()).append("=").append(entry.getValue()).append(",");
        }
        return sb.toString();
    }

    public static String formatEndPoint(InvokeEvent event) {
        // The advised object is the RestClient whose performRequest was intercepted, as selected
        // by RestClientPointcut.
        RestClient client = (RestClient) event.getTarget();
        List<Node> nodes = client.getNodes();
        if (nodes == null || nodes.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for(Node node:nodes) {
            sb.append(node.getHost()).append(",");
        }
		// Removes the trailing comma left by the loop, so two nodes give "hostA,hostB".
		return sb.toString().endsWith(",") ? sb.substring(0,sb.length() - 1) : sb.toString();
    }

}
