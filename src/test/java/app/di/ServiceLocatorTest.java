/*
 * Checks that ServiceLocator and ServiceLocatorImpl return the same services object. It also
 * checks that the object holds five id generators and that each one gives 100 distinct ids in a
 * row.
 */
package app.di;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import id.IdGenerator;

public class ServiceLocatorTest {

    @Test
    public void bothEntryPointsHandOutOneServicesObjectWithDistinctIds() {
        AppServices services = ServiceLocator.getInstance();
        assertSame(services, ServiceLocatorImpl.getInstance());
        assertEquals(5, services.getIdGenerators().size());
        for (IdGenerator generator : services.getIdGenerators()) {
            // A set keeps only distinct values, so any repeat among the 100 leaves its size short
            // of 100.
            Set<Long> ids = new HashSet<>();
            for (int i = 0; i < 100; i++) {
                ids.add(generator.nextId());
            }
            assertEquals(100, ids.size());
        }
    }
}
