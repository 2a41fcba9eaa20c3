package cn.lorleto.fx.web.util;

import cn.lorleto.fx.common.exception.business.impl.DataNotFoundException;

import org.apache.commons.lang3.Validate;

/**
 * bussiness params validate.
 * 参数为空时抛出 DataNotFoundException
 */
public class BusinessValidate {

    /**
     * Validate that none of the objects is {@code null}.
     *
     * @param object the objects to validate not Null
     */
    public static void notNull(final Object... object) {
        // A null array or any null element is reported as DataNotFoundException; the original
        // IllegalArgumentException is dropped.
        try {
            Validate.noNullElements(object);
        } catch (IllegalArgumentException ex) {
            throw new DataNotFoundException();
        }
    }

    private BusinessValidate() {
    }

}
