package unnamed;

import java.util.List;

public class ComponentClassList {

    List<Class<? extends AppState>> classes;

    /**
     * Keeps the given list itself, and getClassList returns that same reference.
     */
    public ComponentClassList(List<Class<? extends AppState>> classes) {
        this.classes = classes;
    }

    public List<Class<? extends AppState>> getClassList() {
        return this.classes;
    }
}
