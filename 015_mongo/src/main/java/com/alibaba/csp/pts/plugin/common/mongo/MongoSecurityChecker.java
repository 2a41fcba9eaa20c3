/*
 * Blocks Mongo operations that mix marked and unmarked data. For each BSON document it gathers the
 * field-offset rules that apply to the target collection, then collects the values of those fields
 * with BsonFieldValueVisitor. It compares each positive numeric value with its rule's offset. A
 * value at or above the offset counts as test data and must coincide with the current tracer
 * carrying the REDIRECT test bag. Any mismatch is logged and raised as a PtsBlockException, and
 * the list overload applies the single-document check to each document in turn.
 */
package com.alibaba.csp.pts.plugin.common.mongo;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.mongodb.check.MongoFieldOffsetCheckRule;
import com.alibaba.csp.pts.model.config.route.mongodb.enums.MongoDataCheckMethodEnum;
import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.alibaba.csp.pts.plugin.common.mongo.visitor.BsonFieldValueVisitor;
import com.alibaba.csp.pts.plugin.common.mongo.visitor.BsonPath;
import com.alibaba.csp.pts.tracer.TestBagEnum;
import com.alibaba.csp.pts.tracer.TracerFactory;
import com.taobao.csp.third.org.apache.commons.lang3.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.BsonDocument;

import pts.shade.org.slf4j.Logger;
import pts.shade.org.slf4j.LoggerFactory;

/**
 * Description: Mongo Security Checker
 */
public class MongoSecurityChecker {

    private static final Logger LOGGER = LoggerFactory.getLogger(MongoSecurityChecker.class);

    /**
     * A null or empty list is not checked; the first failing document ends the loop through the
     * exception.
     */
    public static void check(List<BsonDocument> documents, String collection, List<BaseDataCheckRule> rules) {
        if (documents == null || documents.isEmpty()) {
            return;
        }
        for (BsonDocument document : documents) {
            check(document, collection, rules);
        }
    }

    public static void check(BsonDocument document, String collection, List<BaseDataCheckRule> rules) {
        // Keyed by field name, so when several rules give offsets for the same field, the one read
        // last wins.
        Map<String, MongoFieldOffsetCheckRule.CollectionFieldOffset> offsets = new HashMap<>(5);
        for (BaseDataCheckRule rule : rules) {
            // Only rules whose check method equals FieldOffsetCheck are cast and used; all other
            // rule kinds are ignored here.
            if (MongoDataCheckMethodEnum.FieldOffsetCheck.getValue() == rule.getCheckMethod().intValue()) {
                List<MongoFieldOffsetCheckRule.CollectionFieldOffset> collectionOffsets = ((MongoFieldOffsetCheckRule) rule).getOffsets(
                        collection);
                if (collectionOffsets == null) {
                    continue;
                }
                for (MongoFieldOffsetCheckRule.CollectionFieldOffset item : collectionOffsets) {
                    offsets.put(item.getField(), item);
                }
            }
        }

        // With no offset rules for this collection, the document is never walked.
        if (offsets.isEmpty()) {
            return;
        }

        // The visitor is given only the configured field names and starts from an empty path at
        // the document root.
        BsonFieldValueVisitor visitor = new BsonFieldValueVisitor(offsets.keySet());
        visitor.visit(new BsonPath(), document);

        Map<String, Set<Object>> fieldToValues = visitor.getFieldValues();
        if (fieldToValues.isEmpty()) {
            return;
        }

        // Every collected value of a field is checked against that field's rule, and the first
        // mismatch throws.
        for (Map.Entry<String, Set<Object>> entry : fieldToValues.entrySet()) {
            MongoFieldOffsetCheckRule.CollectionFieldOffset offset = offsets.get(entry.getKey());
            for (Object fieldValue : entry.getValue()) {
                checkFieldOffset(fieldValue, offset);
            }
        }
    }

    private static void checkFieldOffset(Object fieldValue, MongoFieldOffsetCheckRule.CollectionFieldOffset rule) {
        // Starting at 0 sends values that are neither numbers nor digit strings to the early
        // return below.
        long longValue = 0;
        if (fieldValue instanceof Number) {
            longValue = ((Number) fieldValue).longValue();
        } else if (fieldValue instanceof String && StringUtils.isNumeric((String) fieldValue)) {
            try {
                longValue = Long.valueOf(fieldValue.toString());
            } catch (NumberFormatException e) {
                // A digit-only value beyond the long range is left unchecked, like a non-numeric one.
                return;
            }
        }
        // Zero, negatives and non-numeric values are never checked, so "abc" or -5 always pass.
        if (longValue <= 0) {
            return;
        }

        // Example: with offset 1000000, value 1000005 is test data while 999 is not.
        boolean isTestData = longValue >= rule.getOffset();
        boolean hasTestBag = TracerFactory.getTracer().hasTestBag(TestBagEnum.REDIRECT);
        // Test data under the REDIRECT bag is consistent and passes.
        if (isTestData && hasTestBag) {
            return;
        }

        // Normal data without the REDIRECT bag is also consistent and passes.
        if (!isTestData && !hasTestBag) {
            return;
        }

        // Only the crossed cases reach here: test data without the bag, or normal data with it.
        String message = String.format("find mixed data, value=%s, rule=%s, offset=%s", fieldValue, rule.getField(),
                rule.getOffset());
        LOGGER.error(message);
        throw new PtsBlockException(message);
    }
}
