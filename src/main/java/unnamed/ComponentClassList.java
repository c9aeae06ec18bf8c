/*
 * Holds a caller-supplied list of classes and hands back that same list object.
 */
package unnamed;

import java.util.List;

public class ComponentClassList {

    List<Class<?>> classes;

    public ComponentClassList(List<Class<?>> classes) {
        this.classes = classes;
    }

    public List<Class<?>> getClassList() {
        return this.classes;
    }
}
