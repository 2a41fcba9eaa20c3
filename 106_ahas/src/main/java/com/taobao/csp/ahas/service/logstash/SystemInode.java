/*
 * Identifies a file by the inode number taken from its JDK file key. createInode reads the number
 * once and keeps it; the isSame methods compare it with a fresh read of another file or with
 * another Inode's value. All file access goes through reflection over the NIO classes.
 */
package com.taobao.csp.ahas.service.logstash;

import com.taobao.csp.ahas.service.bridge.util.StringUtil;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class SystemInode implements Inode {

    private String inode;

    private SystemInode(String inode){
        this.inode=inode;
    }

    public static SystemInode createInode(File file) throws SystemInodeNotSupportException {

        String inode = getInode(file);

        // A blank or null result, meaning the key held no readable number, becomes the same
        // exception that reflection failures raise.
        if(StringUtil.isBlank(inode)){
            throw new SystemInodeNotSupportException();
        }

        return new SystemInode(inode);
    }

    private static String getInode(File file) throws SystemInodeNotSupportException {
        try {
            // 这五个类进行反射调用，因为部分老版本jdk并不支持nio
            String filesClassName = "java.nio.file.Files";
            String pathClassName = "java.nio.file.Path";
            String pathsClassName = "java.nio.file.Paths";
            String bfaClassName = "java.nio.file.attribute.BasicFileAttributes";
            String linkOptionClassName = "java.nio.file.LinkOption";

            Class<?> pathsClazz = Class.forName(pathsClassName);
            Method get = pathsClazz.getDeclaredMethod("get", String.class, new String[0].getClass());
            Object object = get.invoke(null, file.getAbsolutePath(), new String[0]);

            Class<?> pathClazz = Class.forName(pathClassName);
            Class<?> linkOptionClazz = Class.forName(linkOptionClassName);

            Class<?> filesClazz = Class.forName(filesClassName);
            Method readAttributes = filesClazz.getDeclaredMethod("readAttributes", pathClazz, Class.class, Array.newInstance(linkOptionClazz, 0).getClass());
            Class<?> bfaClazz = Class.forName(bfaClassName);
            // The empty LinkOption array asks for default handling, which follows symbolic links.
            object = readAttributes.invoke(null, object, bfaClazz, Array.newInstance(linkOptionClazz, 0));

            Method fileKey = bfaClazz.getDeclaredMethod("fileKey");
            object = fileKey.invoke(object);
            String key = object.toString();
            try{
                // Takes the text between "ino=" and the first ")", e.g. a key printed as
                // (dev=801,ino=42) gives 42; a failure here yields null instead.
                String inode = key.substring(key.indexOf("ino=")+4, key.indexOf(")"));
                return inode;
            }catch(Exception e){
                // 为空，交下层处理
            }
        }catch(Exception e) {
            throw new SystemInodeNotSupportException();
        }
        return null;
    }

    @Override
    public boolean isSame(File file) {
        try{
            // A null read compares unequal, and an unsupported read gives false rather than an
            // exception.
            return inode.equals(getInode(file));
        }catch(SystemInodeNotSupportException e){
            return false;
        }
    }

    @Override
    public boolean isSame(Inode inode) {
        return this.inode.equals(inode.getInode());
    }

    @Override
    public String getInode() {
        return inode;
    }

}
