/*
 * A bodiless class that the DI container creates on demand as one shared instance.
 */
package cms.tmx.query.margin.views;

import javax.inject.Singleton;

import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
@Singleton
public class LoadPartModel
{
	
}
