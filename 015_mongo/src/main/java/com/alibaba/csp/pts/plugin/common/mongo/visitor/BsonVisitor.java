/*
 * Declares one visit callback for each BSON type the walk handles (strings, 32-bit and 64-bit
 * integers, arrays and documents), and each callback receives the current path.
 */
package com.alibaba.csp.pts.plugin.common.mongo.visitor;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;

/**
 * BSON访问器
 *
 */
public interface BsonVisitor {

    void visit(BsonPath path, BsonString bson);

    void visit(BsonPath path, BsonInt32 bson);

    void visit(BsonPath path, BsonInt64 bson);

    void visit(BsonPath path, BsonArray bson);

    void visit(BsonPath path, BsonDocument bson);
}
