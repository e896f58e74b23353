package com.rendario.galabasesdk.utils.dataProcessing;

public class ClassUtil {
    /**
     * Whether a class of that name can be loaded, without initialising it.
     */
    public static boolean checkIfExistsClass(String className) {
        try {
            Class.forName(className, false, ClassUtil.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
