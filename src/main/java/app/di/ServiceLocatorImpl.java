/*
 * Builds one AppServices at class initialization from five IdGenerator.create results and returns
 * that same object on every call.
 */
package app.di;

import id.IdGenerator;

public final class ServiceLocatorImpl {

    private static final AppServices instance = new AppServicesImpl(
            IdGenerator.create(),
            IdGenerator.create(),
            IdGenerator.create(),
            IdGenerator.create(),
            IdGenerator.create()

    );

    public static final AppServices getInstance(){
        return instance;
    }
}
