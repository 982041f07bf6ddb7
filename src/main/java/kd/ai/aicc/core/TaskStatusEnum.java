/*
 * Lists task states, each paired with a lowercase string value.
 */
package kd.ai.aicc.core;

public enum TaskStatusEnum {
    CREATE("create"),
    RUNNING("running"),
    FAILED("failed"),
    SUCCESS("success"),
    TIMEOUT("timeout"),
    RESPONSE("response"),
    STOPPED("stopped"),
    WAITING("waiting"),
    OUTLIMIT("outlimit");
    private final String value;

    private TaskStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Requires an exact, case-sensitive match on the value; returns null when nothing matches,
     * including for null input.
     */
    public static TaskStatusEnum parse(String value) {
        for (TaskStatusEnum e : TaskStatusEnum.values()) {
            if (e.getValue().equals(value)) {
                return e;
            }
        }
        return null;
    }
}
