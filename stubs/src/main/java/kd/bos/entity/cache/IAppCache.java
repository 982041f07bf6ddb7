package kd.bos.entity.cache;

/** Stand-in of the host platform (kd.bos):  an app's shared cache. */
public interface IAppCache {

    void put(String key, Object value);

    <T> T get(String key, Class<T> type);

    void remove(String key);
}
