/*
 * Resolves class names to Class objects and caches each result in a shared concurrent map, so
 * repeat lookups of the same name skip loading; a null or empty name returns null at once.
 */
package com.alibaba.csp.sentinel.annotation.aspectj;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;
import org.springframework.util.StringUtils;

final class ResourceClassRegistry {
    private static final Map<String, ClassWrapper> CLASS_MAP = new ConcurrentHashMap<>();

    static Class<?> lookupClass(String name) {
        Class<?> clazz=null;
        if (StringUtils.isEmpty(name)) {
            return clazz;
        }
        ClassWrapper classWrapper = CLASS_MAP.get(name);
        if (classWrapper == null) {
            try {
                // Double-checked: the map is read again under a lock on the interned name, so
                // threads racing on one name load it once while lookups of other names proceed.
                synchronized (name.intern()) {
                    classWrapper = CLASS_MAP.get(name);
                    if (classWrapper == null) {
                        clazz = ClassUtils.getClass(name);
                        if(clazz!=null){
                            CLASS_MAP.put(name, ClassWrapper.wrap(clazz));
                        }else{
                            CLASS_MAP.put(name, ClassWrapper.none());
                        }
                    } else if (classWrapper.isPresent()) {
                        clazz = classWrapper.getClazz();
                    }
                }
            } catch (ClassNotFoundException e) {
                // A name that fails to load leaves no map entry, so null is returned and the name
                // is tried again on the next call.
                e.printStackTrace();
            }
        } else if (classWrapper.isPresent()) {
            clazz = classWrapper.getClazz();
        }
        return clazz;
    }
}
