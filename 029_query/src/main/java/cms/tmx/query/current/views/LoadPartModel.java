package cms.tmx.query.current.views;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Empty class that dependency injection creates as one shared instance.
 */
@Creatable
@Singleton
public class LoadPartModel {
}
