package com.star.union.starunion.Utils;

public class StarUnionUtil {

    /**
     * 可选依赖是否在 classpath 中
     */
    public static boolean isPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
