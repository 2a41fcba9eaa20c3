/*
 * For each watched field name, collects the distinct string, 32-bit and 64-bit integer values
 * found where the current path ends with that field. A match can be direct or can come after a
 * trailing $in, $nin or $ne operator segment is dropped. Results build up in one map across every
 * visit call on the instance.
 */
package com.alibaba.csp.pts.plugin.common.mongo.visitor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;

/**
 * 字段值访问器
 *
 */
public class BsonFieldValueVisitor extends BsonBaseVisitor {

    private static final List<String> OPERATIONS = Arrays.asList("$in", "$nin", "$ne");

    private Set<String> watchedFields;
    /**
     * Values keep their Java type, so Int32 1 and Int64 1 are stored as two separate entries.
     */
    private Map<String, Set<Object>> fieldValues = new HashMap<String, Set<Object>>(5);

    public BsonFieldValueVisitor(Set<String> watchedFields) {
        this.watchedFields = watchedFields;
    }

    /**
     * Creates a field's value set the first time the field is seen, and the set drops repeated
     * values.
     */
    private void addFieldValue(String field, Object value) {
        Set<Object> set = fieldValues.get(field);
        if (set == null) {
            set = new HashSet<Object>(4);
            fieldValues.put(field, set);
        }
        set.add(value);
    }

    /**
     * Returns the live map itself, so later visits still change what the caller holds.
     */
    public Map<String, Set<Object>> getFieldValues() {
        return fieldValues;
    }

    @Override
    public void visit(BsonPath path, BsonString bson) {
        for (String field : watchedFields) {
            if (matchesIgnoreOperators(path, field)) {
                addFieldValue(field, bson.getValue());
            }
        }
        super.visit(path, bson);
    }

    @Override
    public void visit(BsonPath path, BsonInt32 bson) {
        for (String field : watchedFields) {
            if (matchesIgnoreOperators(path, field)) {
                addFieldValue(field, bson.getValue());
            }
        }
        super.visit(path, bson);
    }

    @Override
    public void visit(BsonPath path, BsonInt64 bson) {
        for (String field : watchedFields) {
            if (matchesIgnoreOperators(path, field)) {
                addFieldValue(field, bson.getValue());
            }
        }
        super.visit(path, bson);
    }

    /**
     * Example: path .uid.$in with field uid fails the plain suffix check. It ends with $in, so the
     * operator and the dot before it are cut, which leaves .uid, and that matches. Paths without
     * the field text or a $ are rejected early.
     */
    private boolean matchesIgnoreOperators(BsonPath path,String field) {
        // 优先匹配正常路径
        if (path.matches(field)) {
            return true;
        }
        // 尝试匹配掉$后缀的情形
        String pathStr = path.get();
        if (!pathStr.contains(field) || !pathStr.contains("$")) {
            return false;
        }
        boolean modified = false;
        for (String operation : OPERATIONS) {
            if (pathStr.endsWith(operation)) {
                pathStr = pathStr.substring(0, pathStr.length() - operation.length() - 1);
                modified = true;
            }
        }
        if (!modified) {
            return false;
        }
        return BsonPath.matches(pathStr, field);
    }
}
