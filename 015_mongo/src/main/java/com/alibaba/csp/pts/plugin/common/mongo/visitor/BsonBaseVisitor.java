/*
 * Walks a BSON value tree depth-first and tracks the key path in a BsonPath. Documents push each
 * key onto the path around the visit of its value. Arrays visit each element under the array's own
 * path. The leaf hooks do nothing, so subclasses override only the types they need.
 */
package com.alibaba.csp.pts.plugin.common.mongo.visitor;

import java.util.List;
import java.util.Map;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * BSON基础数据访问器
 *
 */
public abstract class BsonBaseVisitor {

    public void visit(BsonPath path, BsonString bson) {
    }

    public void visit(BsonPath path, BsonInt32 bson) {
    }

    public void visit(BsonPath path, BsonInt64 bson) {
    }

    /**
     * Elements add no index to the path, so every item of an array under key tags is visited with
     * the same path as the array itself.
     */
    public void visit(BsonPath path, BsonArray bson) {
        List<BsonValue> items = bson.getValues();
        for (BsonValue item : items) {
            visit(path, item);
        }
    }

    /**
     * Types other than these five, such as doubles, booleans or nulls, are skipped without any
     * callback.
     */
    private void visit(BsonPath path, BsonValue item) {
        if (item instanceof BsonString) {
            visit(path, (BsonString) item);
        } else if (item instanceof BsonInt32) {
            visit(path, (BsonInt32) item);
        } else if (item instanceof BsonInt64) {
            visit(path, (BsonInt64) item);
        } else if (item instanceof BsonArray) {
            visit(path, (BsonArray) item);
        } else if (item instanceof BsonDocument) {
            visit(path, (BsonDocument) item);
        }
    }

    public void visit(BsonPath path, BsonDocument bson) {
        for (Map.Entry<String, BsonValue> entry : bson.entrySet()) {
            path.enter(entry.getKey());
            visit(path, entry.getValue());
            path.exit(entry.getKey());
        }
    }
}
