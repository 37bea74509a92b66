/*
 * Value holder for a named check: a name, a description, a Kotlin class for its data type, and a
 * function that produces the Task to run. equals, hashCode and toString all use all four fields.
 * Two instances are therefore equal only when their task functions are equal too, and for lambdas
 * without their own equals that means the same object.
 */
package app.events;

import app.coroutine.bridge.Task;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class QCTest {
    private final String name;
    private final String description;
    private final kotlin.reflect.KClass<?> dataType;
    private final Function0<Task<?>> task;

    public QCTest(String name, String description, kotlin.reflect.KClass<?> dataType, Function0<? extends Task<?>> task) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(description, "description");
        Intrinsics.checkNotNullParameter(dataType, "dataType");
        Intrinsics.checkNotNullParameter(task, "task");
        this.name = name;
        this.description = description;
        this.dataType = dataType;
        // The raw cast drops the wildcard so the field can be typed Function0<Task<?>>. Generics
        // are erased, so there is no runtime check here.
        this.task = (Function0<Task<?>>) (Function0) task;
    }

    /**
     * Default-argument constructor. When bit 2 of i is set the description becomes empty, so i = 2
     * ignores the given description and i = 0 keeps it.
     */
    public /* synthetic */ QCTest(String name, String description, kotlin.reflect.KClass dataType, Function0 task, int i, DefaultConstructorMarker marker) {
        this(name, (i & 2) != 0 ? "" : description, dataType, task);
    }

    public final String getName() {
        return this.name;
    }

    public final Function0<Task<?>> getTask() {
        return this.task;
    }

    @Override
    public boolean equals(Object obj) {
        // The same reference returns true at once. Otherwise every field must match through
        // null-safe areEqual.
        if (this != obj) {
            return (obj instanceof QCTest) && Intrinsics.areEqual(this.name, ((QCTest) obj).name) && Intrinsics.areEqual(this.description, ((QCTest) obj).description) && Intrinsics.areEqual(this.dataType, ((QCTest) obj).dataType) && Intrinsics.areEqual(this.task, ((QCTest) obj).task);
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        String nameValue = this.name;
        int i = 0;
        // Folds the hashes as ((h(name)*31 + h(description))*31 + h(dataType))*31 + h(task),
        // counting null as 0. If each hash were 1, that gives 30784.
        int hashWithName = (nameValue != null ? nameValue.hashCode() : 0) * 31;
        String descriptionValue = this.description;
        int hashWithDescription = (hashWithName + (descriptionValue != null ? descriptionValue.hashCode() : 0)) * 31;
        kotlin.reflect.KClass<?> type = this.dataType;
        int hashWithType = (hashWithDescription + (type != null ? type.hashCode() : 0)) * 31;
        Function0<Task<?>> taskValue = this.task;
        if (taskValue != null) {
            i = taskValue.hashCode();
        }
        return hashWithType + i;
    }

    @Override
    public String toString() {
        return "QCTest(name=" + this.name + ", description=" + this.description + ", dataType=" + this.dataType + ", task=" + this.task + ")";
    }
}
