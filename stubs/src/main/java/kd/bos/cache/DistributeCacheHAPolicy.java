package kd.bos.cache;

/** Stand-in of the host platform (kd.bos):  the availability policy of a distributed cache; one node here, so it holds nothing. */
public class DistributeCacheHAPolicy {
}
