/*
 * Predicate that passes each SocketRequest in the set once, removing it as it is tested; repeats
 * and absent requests fail.
 */
package unnamed;

import io.reactivex.functions.Predicate;

import java.util.Set;

final class RemovePredicate implements Predicate {
    static Predicate of(final Set set) {
        return new RemovePredicate(set);
    }

    private final Set items;

    private RemovePredicate(final Set items) {
        this.items = items;
    }

    @Override
    public boolean test(final Object object) {
        return items.remove((SocketRequest) object);
    }
}
