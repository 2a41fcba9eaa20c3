/*
 * A Druid filter that traces each update, query, execute and batch execute as a JDBC client span
 * through the shared ClientTracer. Each before hook calls beforeAdvice, which opens a span with
 * this filter as the handler. It then tags the span with the SQL operation and, when the span is
 * sampled, with the endpoint, parameters and full SQL. The after hooks close the current span with
 * status "200", and the error hook attaches the exception and closes it with "500". The closing
 * advices find the span through currentSpan, not by passing it along. canClose reports whether a
 * span's creator name matches this class.
 */
package com.alibaba.csp.pts.plugin.common.druid;

import com.alibaba.csp.pts.config.manager.RouteConfigManager;
import com.alibaba.csp.pts.model.constants.RpcTypes;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.alibaba.csp.pts.tracer.api.ClientTracer;
import com.alibaba.csp.pts.tracer.api.TracingHandler;
import com.alibaba.druid.filter.FilterEventAdapter;
import com.alibaba.druid.proxy.jdbc.ResultSetProxy;
import com.alibaba.druid.proxy.jdbc.StatementProxy;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import pts.shade.io.opentracing.Span;

public class DruidTracingFilter extends FilterEventAdapter implements TracingHandler {

    /**
     * Singleton returned by getInstance; the constructor stays public.
     */
    private static final DruidTracingFilter INSTANCE = new DruidTracingFilter();

    public static DruidTracingFilter getInstance() {
        return INSTANCE;
    }

    public DruidTracingFilter() {
    }

    // ------------------------------------------------------update (ddl/dml-non query)------------------------------------------------------
    @Override
    protected void statementExecuteUpdateBefore(StatementProxy statement, String sql) {
        super.statementExecuteUpdateBefore(statement, sql);
        // Runs after the adapter's own bookkeeping so the span is opened just before the update
        // executes.
        beforeAdvice(statement, sql);
    }

    @Override
    protected void statementExecuteUpdateAfter(StatementProxy statement, String sql, int updateCount) {
        super.statementExecuteUpdateAfter(statement, sql, updateCount);
        afterAdvice(statement, sql);
    }

    // ------------------------------------------------------query ------------------------------------------------------
    @Override
    protected void statementExecuteQueryBefore(StatementProxy statement, String sql) {
        super.statementExecuteQueryBefore(statement, sql);
        beforeAdvice(statement, sql);
    }

    @Override
    protected void statementExecuteQueryAfter(StatementProxy statement, String sql, ResultSetProxy resultSet) {
        super.statementExecuteQueryAfter(statement, sql, resultSet);
        afterAdvice(statement, sql);
    }

    // ------------------------------------------------------execute ------------------------------------------------------
    @Override
    protected void statementExecuteBefore(StatementProxy statement, String sql) {
        super.statementExecuteBefore(statement, sql);
        beforeAdvice(statement, sql);
    }

    @Override
    protected void statementExecuteAfter(StatementProxy statement, String sql, boolean result) {
        super.statementExecuteAfter(statement, sql, result);
        afterAdvice(statement, sql);
    }

    // ------------------------------------------------------batch (execute) ------------------------------------------------------
    @Override
    protected void statementExecuteBatchBefore(StatementProxy statement) {
        super.statementExecuteBatchBefore(statement);
        // Batch execution has no single SQL text; beforeAdvice substitutes the statement's last
        // executed SQL.
        beforeAdvice(statement, null);
    }

    @Override
    protected void statementExecuteBatchAfter(StatementProxy statement, int[] result) {
        super.statementExecuteBatchAfter(statement, result);
        // afterAdvice does not use the SQL, so passing null here has no effect on the closed span.
        afterAdvice(statement, null);
    }

    @Override
    protected void statement_executeErrorAfter(StatementProxy statement, String sql, Throwable error) {
        super.statement_executeErrorAfter(statement, sql, error);
        // Failures from any execute variant end up here, so spans opened by the before hooks are
        // closed with an error status.
        throwAdvice(statement, sql, error);
    }


    // ------------------------------------------------------- internal advices ------------------------------------------------------
    protected void beforeAdvice(StatementProxy statement, String sqlStatement) {
        if (!RouteConfigManager.enableAgent()) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        // The filter passes itself as the handler. The closing advices later look up the span
        // through currentSpan instead of receiving it from here.
        Span span = clientTracer.clientSend(this);

        if (sqlStatement == null) {
            // Only the batch path passes null SQL, so the last executed SQL stands in for its
            // operation name.
            sqlStatement = statement.getLastExecuteSql();
        }
        String rpcApi = DruidTracingAdapter.getRpcApi(sqlStatement);
        // The operation name is set on every span, sampled or not; SQL whose operator SqlUtil
        // cannot find is recorded in full.
        clientTracer.setRpcApi(span, RpcTypes.JDBC_CLIENT, rpcApi);

        // The endpoint lookup, parameter formatting and full SQL body are done only for sampled
        // spans, so unsampled calls skip that work.
        if (clientTracer.isSampled(span)) {
            clientTracer.setRpcEndpoint(span, DruidTracingAdapter.getRpcEndpoint(statement.getConnectionProxy()));
            clientTracer.setRpcParam(span, DruidTracingAdapter.getRpcParam(statement));
            clientTracer.setRpcBody(span, sqlStatement);
        }
    }

    protected void afterAdvice(StatementProxy statement, String sqlStatement) {
        if (!RouteConfigManager.enableAgent()) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The status is always "200" on this path, whatever the update count or result was.
        clientTracer.clientReceived(span, "200", this);
    }

    protected void throwAdvice(StatementProxy statement, String sqlStatement, Throwable throwable) {
        if (!RouteConfigManager.enableAgent()) {
            return;
        }
        ClientTracer clientTracer = TracerFactory.getClientTracer();
        Span span = clientTracer.currentSpan();
        // The exception is recorded on the span before it is closed with "500".
        clientTracer.setRpcException(span, throwable);
        clientTracer.clientReceived(span, "500", this);
    }

    /**
     * 只有由本 filter 创建的 span 才能由本 filter 关闭
     *
     * @param span    当前 span
     * @param creator span 的创建者
     * @return creator 是否为当前类
     */
    public boolean canClose(Span span, String creator) {
        // Compares against the runtime class name, so a subclass only closes spans whose creator
        // is the subclass's name; a null creator gives false.
        return StringUtils.equals(creator, getClass().getName());
    }
}
