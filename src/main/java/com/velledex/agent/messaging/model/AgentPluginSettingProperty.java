package com.velledex.agent.messaging.model;

/**
 * One named value of a plugin setting task.
 */
public class AgentPluginSettingProperty {

    private String name;
    /**
     * Any type; a reader casts it to the type its name calls for.
     */
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
