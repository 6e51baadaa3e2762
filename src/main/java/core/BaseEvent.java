/*
 * Abstract serializable base whose subclasses implement visitRequest for a Task and visitResponse
 * for a TaskResponse.
 */
package core;

import java.io.Serializable;

public abstract class BaseEvent implements Serializable {

    public abstract void visitRequest(Task task);

    public abstract void visitResponse(TaskResponse response);

    @Override
    public String toString() {
        return new StringBuilder()
                .toString();
    }
}
