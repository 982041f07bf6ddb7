/*
 * Keeps one lazily created object per thread, built by the first supplier given, until clear
 * removes it for that thread.
 */
package kd.ai.aicc.core;

import java.util.function.Supplier;

final class ExecutorThreadCache {
    private static ThreadLocal<Object> threadLocal = new ThreadLocal<>();

    static <T> T getOrSetup(Supplier<T> sp){
        T t = (T) threadLocal.get();
        if(t == null){
           t = sp.get();
           threadLocal.set(t);
        }
        return t;
    }


    static void clear(){
        threadLocal.remove();
    }

}
