/*
 * Shared helpers let each command parser read the database and collection names from a
 * MongoNamespace found at a given argument position. They can also replace that namespace in place
 * with one pointing at another database, so subclasses only need to choose the index.
 */
package com.alibaba.csp.pts.plugin.router.mongodb.v3x.parser;

import com.alibaba.csp.pts.model.exception.PtsBlockException;
import com.mongodb.MongoNamespace;

/**
 * 为常用的对象中解析数据库信息
 */
public abstract class BaseCommandParser implements CommandParser {

    /**
     * 查找数据库名称
     */
    protected String getDatabaseFromNamespace(Object[] methodArgs, int index) {
        MongoNamespace namespace = parseNamespace(methodArgs, index);

        if (namespace != null) {
            return namespace.getDatabaseName();
        }
        return null;
    }

    /**
     * 查找集合名称
     */
    protected String getCollectionFromNamespace(Object[] methodArgs, int index) {
        MongoNamespace namespace = parseNamespace(methodArgs, index);

        if (namespace != null) {
            return namespace.getCollectionName();
        }
        return null;
    }


    /**
     * Returns null when the array is null or empty, when the index lies past the end, or when the
     * argument there is not a MongoNamespace. The two getters therefore yield null in those cases
     * rather than failing.
     */
    private MongoNamespace parseNamespace(Object[] methodArgs, int index) {
        if (methodArgs == null || methodArgs.length == 0
                || index > methodArgs.length - 1) {
            return null;
        }

        if (!MongoNamespace.class.isAssignableFrom(methodArgs[index].getClass())) {
            return null;
        }
        return (MongoNamespace) methodArgs[index];
    }

    /**
     * 在数据库变更的时候，需要创建新的 Mongo NameSpace
     */
    protected void updateDatabaseToNamespace(Object[] methodArgs, int index, String newDatabase) {
        MongoNamespace namespace = parseNamespace(methodArgs, index);
        if (namespace == null) {
            throw new PtsBlockException("namespace param not found.");
        }
        // Builds a new namespace that keeps the collection name and stores it in the caller's own
        // array, so the intercepted call now targets newDatabase.
        methodArgs[index] = new MongoNamespace(newDatabase, namespace.getCollectionName());
    }

}
