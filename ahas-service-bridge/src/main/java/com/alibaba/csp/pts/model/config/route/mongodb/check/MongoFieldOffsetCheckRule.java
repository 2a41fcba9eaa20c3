/*
 * Holds MongoDB offset checks as a list of collection, field and offset entries. The constructor
 * stamps the check method code, and getOffsets(collection) filters the list down to the entries of
 * one collection for the caller to apply.
 */
package com.alibaba.csp.pts.model.config.route.mongodb.check;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.mongodb.enums.MongoDataCheckMethodEnum;

import java.util.ArrayList;
import java.util.List;

/**
 * MongoDB document fields are checked against an offset per collection and field.
 */
public class MongoFieldOffsetCheckRule extends BaseDataCheckRule {

    /**
     * Starts empty, but setOffsets can replace it with null, which the filtering method then
     * treats as having no checks.
     */
    private List<CollectionFieldOffset> offsets = new ArrayList<CollectionFieldOffset>();

    public MongoFieldOffsetCheckRule() {
        setCheckMethod(MongoDataCheckMethodEnum.FieldOffsetCheck.getValue());
    }

    public List<CollectionFieldOffset> getOffsets() {
        return offsets;
    }

    public void setOffsets(List<CollectionFieldOffset> offsets) {
        this.offsets = offsets;
    }

    /**
     * The checks of one collection.
     */
    public List<CollectionFieldOffset> getOffsets(String collection) {
        // A new list is built on every call, so callers may change it without touching the rule.
        // It is empty when nothing matches.
        List<CollectionFieldOffset> result = new ArrayList<CollectionFieldOffset>();
        if (collection == null || offsets == null) {
            return result;
        }
        for (CollectionFieldOffset offset : offsets) {
            // Collection names compare case-sensitively and null entries are skipped. For example,
            // with entries for "orders" and "users", asking for "orders" returns only the first
            // entry.
            if (offset != null && collection.equals(offset.getCollection())) {
                result.add(offset);
            }
        }
        return result;
    }

    /**
     * Values of the field (a dotted path) at or above the offset are test data.
     */
    public static class CollectionFieldOffset {

        private String collection;

        private String field;

        private long offset;

        public String getCollection() {
            return collection;
        }

        public void setCollection(String collection) {
            this.collection = collection;
        }

        public String getField() {
            return field;
        }

        public void setField(String field) {
            this.field = field;
        }

        public long getOffset() {
            return offset;
        }

        public void setOffset(long offset) {
            this.offset = offset;
        }
    }
}
