package kd.bos.framework.lifecycle.appstart;

/** Stand-in of the host platform (kd.bos):  what the host calls when an app starts. */
public interface AppStarter {

    void start();
}
