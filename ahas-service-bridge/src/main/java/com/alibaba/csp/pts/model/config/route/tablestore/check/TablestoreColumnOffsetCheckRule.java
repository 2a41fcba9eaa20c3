package com.alibaba.csp.pts.model.config.route.tablestore.check;

import com.alibaba.csp.pts.model.config.route.BaseDataCheckRule;
import com.alibaba.csp.pts.model.config.route.tablestore.enums.TablestoreDataCheckMethodEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Tablestore column values are checked against an offset per table and column.
 */
public class TablestoreColumnOffsetCheckRule extends BaseDataCheckRule {

    /**
     * Offsets keyed by "table.column"; values at or above the offset are test data.
     */
    private Map<String, Long> offsets = new HashMap<String, Long>();

    public TablestoreColumnOffsetCheckRule() {
        setCheckMethod(TablestoreDataCheckMethodEnum.ColumnOffsetCheck.getValue());
    }

    public Map<String, Long> getOffsets() {
        return offsets;
    }

    public void setOffsets(Map<String, Long> offsets) {
        this.offsets = offsets;
    }

    /**
     * The offset of a field, or null when it is not checked; names compare case-insensitively.
     */
    public Long getOffset(String name) {
        if (name == null || offsets == null) {
            return null;
        }
        Long offset = offsets.get(name);
        if (offset != null) {
            return offset;
        }
        for (Map.Entry<String, Long> entry : offsets.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }
}
