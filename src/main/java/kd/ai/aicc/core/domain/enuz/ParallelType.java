/*
 * Names the two parallel types, QPS and RPM; the constants carry no data.
 */
package kd.ai.aicc.core.domain.enuz;

public enum ParallelType {
    QPS,RPM
}
