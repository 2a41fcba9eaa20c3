/*
 * Turns SolrJ requests and responses into the strings a client span records: an API name, a
 * parameter summary, an endpoint and a status code. Requests on the /update path are split by
 * action and by content, so adds, deletes by id, deletes by query and actions such as commit each
 * get their own name and parameters. Other requests use their path and, for queries, a query
 * string built from their params.
 */
package com.alibaba.csp.pts.plugin.tracer.solrj.v6x;

import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.QueryRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;

public class HttpSolrClientTracingAdapter {

    /**
     * Requests whose path equals this value are cast to AbstractUpdateRequest without a type
     * check.
     */
    private static String HTTP_PATH_UPDATE = "/update";

    /**
     * For example, collection "books" with an UpdateRequest that carries documents and has no
     * action gives "books /add". A COMMIT action gives "books commit", with no slash. With no
     * collection, a request on path /select gives "/select".
     */
    public static String getRpcApi(SolrRequest<?> request, String collection) {
        StringBuilder builder = new StringBuilder();
        if (collection != null) {
            builder.append(collection).append(" ");
        }

        if (HTTP_PATH_UPDATE.equals(request.getPath())) {
            AbstractUpdateRequest abstractUpdate = (AbstractUpdateRequest)request;
            if (abstractUpdate.getAction() == null) {
                if (abstractUpdate instanceof UpdateRequest) {
                    UpdateRequest updateRequest = (UpdateRequest)abstractUpdate;
                    // When there are no documents, a non-null delete-by-id list gives /deleteById;
                    // otherwise the request is labelled /deleteByQuery.
                    if (updateRequest.getDocuments() == null) {
                        List<String> deleteById = updateRequest.getDeleteById();
                        if (deleteById != null) {
                            builder.append("/deleteById");
                        } else {
                            builder.append("/deleteByQuery");
                        }
                    } else {
                        builder.append("/add");
                    }
                } else {
                    builder.append(request.getPath());
                }
            } else {
                builder.append(abstractUpdate.getAction().name().toLowerCase());
            }
        } else {
            builder.append(request.getPath());
        }
        return builder.toString();
    }

    /**
     * Returns null for an /update request that has no action and is not an UpdateRequest. It also
     * returns null for any other request that is not a QueryRequest.
     */
    public static String getRpcParam(SolrRequest<?> request) {
        SolrParams params = request.getParams();
        if (params == null) {
            // Missing params are replaced by an empty set, so the lookups and the query loop below
            // always run against a non-null object.
            params = new ModifiableSolrParams();
        }
        if (HTTP_PATH_UPDATE.equals(request.getPath())) {
            AbstractUpdateRequest abstractUpdate = (AbstractUpdateRequest)request;
            AbstractUpdateRequest.ACTION action = abstractUpdate.getAction();
            if (action == null) {
                if (abstractUpdate instanceof UpdateRequest) {
                    UpdateRequest updateRequest = (UpdateRequest)abstractUpdate;
                    if (updateRequest.getDocuments() == null) {
                        List<String> deleteById = updateRequest.getDeleteById();
                        if (deleteById != null) {
                            return StringUtils.join(deleteById, ",");
                        } else {
                            return StringUtils.join(updateRequest.getDeleteQuery(), ",");
                        }
                    } else {
                        return "document[" + updateRequest.getDocuments().size() + "]";
                    }
                }
            } else {
                if (action == AbstractUpdateRequest.ACTION.COMMIT) {
                    // A commit reports its softCommit parameter, or an empty string if it is
                    // absent; any other action reports maxSegments, with a default of "1".
                    return params.get("softCommit", "");
                } else {
                    return params.get("maxSegments", "1");
                }
            }
        } else {
            if (request instanceof QueryRequest) {
                StringBuilder builder = new StringBuilder(128);
                boolean first = true;
                Iterator<String> it = params.getParameterNamesIterator();
                while (it.hasNext()) {
                    String name = it.next();
                    for (String val : params.getParams(name)) {
                        // Each value of a multi-valued name becomes its own pair, so q=a and
                        // rows=10 give "?q=a&rows=10"; values are appended without URL encoding.
                        builder.append(first ? '?' : '&').append(name).append('=').append(val);
                        first = false;
                    }
                }
                return builder.toString();
            }
        }
        return null;
    }

    public static String getRpcEndpoint(HttpSolrClient client) {
        return client.getBaseURL();
    }

    /**
     * The status defaults to "200". It is replaced by responseHeader.status only when that value
     * is a Number not equal to the UNKNOWN error code, so a missing header also yields "200".
     */
    public static String getResultCode(Object returnValue) {
        NamedList<?> result = (NamedList)returnValue;
        NamedList<?> header = (NamedList)result.get("responseHeader");
        String status = "200";
        if (header != null) {
            Object rawCode = header.get("status");
            if (rawCode != null && rawCode instanceof Number && !rawCode.equals(SolrException.ErrorCode.UNKNOWN.code)) {
                status = String.valueOf(rawCode);
            }
        }
        return status;
    }

}
