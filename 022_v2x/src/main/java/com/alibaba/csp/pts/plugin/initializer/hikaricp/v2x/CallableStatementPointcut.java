package com.alibaba.csp.pts.plugin.initializer.hikaricp.v2x;

import com.taobao.csp.ahas.service.bridge.aop.classmatcher.ClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.classmatcher.NameClassMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.AndMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.MethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.NameMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.OrMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.methodmatcher.ParameterMethodMatcher;
import com.taobao.csp.ahas.service.bridge.aop.plugin.Pointcut;

import java.util.Arrays;

/**
 * Selects the parameter and batch methods of the proxied callable statement whose effects must be
 * mirrored into the attached field. registerOutParameter is not matched: it binds no value.
 */
public class CallableStatementPointcut implements Pointcut {

    private final ClassMatcher classMatcher = new NameClassMatcher("com.zaxxer.hikari.pool.HikariProxyCallableStatement");
    /**
     * clearParameters, addBatch and clearBatch match by name alone; the setters must also take the
     * parameter index (int) or the parameter name (String) first, e.g. setString(1, "a") or
     * setString("id", "a").
     */
    private final MethodMatcher methodMatcher = new OrMethodMatcher()
            .or(new NameMethodMatcher("clearParameters"))
            .or(new NameMethodMatcher(Arrays.asList("addBatch", "clearBatch")))
            .or(new AndMethodMatcher().and(new NameMethodMatcher(Arrays.asList(
                    "setArray",
                    "setAsciiStream",
                    "setBigDecimal",
                    "setBinaryStream",
                    "setBlob",
                    "setBoolean",
                    "setByte",
                    "setBytes",
                    "setCharacterStream",
                    "setClob",
                    "setDate",
                    "setDouble",
                    "setFloat",
                    "setInt",
                    "setLong",
                    "setNCharacterStream",
                    "setNClob",
                    "setNString",
                    "setNull",
                    "setObject",
                    "setRef",
                    "setRowId",
                    "setSQLXML",
                    "setShort",
                    "setString",
                    "setTime",
                    "setTimestamp",
                    "setURL",
                    "setUnicodeStream"

            ))).and(new OrMethodMatcher()
                    .or(new ParameterMethodMatcher(new String[]{"int"}, 1))
                    .or(new ParameterMethodMatcher(new String[]{"java.lang.String"}, 1))));


    @Override
    public ClassMatcher getClassMatcher() {
        return this.classMatcher;
    }

    @Override
    public MethodMatcher getMethodMatcher() {
        return this.methodMatcher;
    }

    @Override
    public boolean isIncludeSubClasses() {
        return true;
    }

    @Override
    public boolean isIncludeBootstrap() {
        return false;
    }
}
