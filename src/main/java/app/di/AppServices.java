/*
 * Declares the single service the app-wide lookup exposes: a list of id generators.
 */
package app.di;

import java.util.List;

import id.IdGenerator;

/**
 * The app-wide services that ServiceLocator hands out.
 */
public interface AppServices {

    List<IdGenerator> getIdGenerators();
}
