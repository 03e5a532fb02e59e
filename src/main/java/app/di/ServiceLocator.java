/*
 * Static entry point that returns the single AppServices object held by ServiceLocatorImpl.
 */
package app.di;

public final class ServiceLocator {

    public static final AppServices getInstance(){
        return ServiceLocatorImpl.getInstance();
    }
}
