/*
 * Holds the id generators handed to it, in argument order, as a fixed list behind AppServices.
 */
package app.di;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import id.IdGenerator;

public final class AppServicesImpl implements AppServices {

    private final List<IdGenerator> idGenerators;

    public AppServicesImpl(IdGenerator first, IdGenerator second, IdGenerator third,
                           IdGenerator fourth, IdGenerator fifth) {
        // The wrapper rejects add, remove and set, and a null argument stays in the list as a null
        // entry.
        idGenerators = Collections.unmodifiableList(Arrays.asList(first, second, third, fourth, fifth));
    }

    @Override
    public List<IdGenerator> getIdGenerators() {
        return idGenerators;
    }
}
