/*
 * OSGi bundle activator: on start it passes the bundle context and the PProveedorCredE class to
 * LazyElement.registerService, and stop does no cleanup of its own.
 */
package jalralio.seproveedorcrede;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import jalralio.selemento.LazyElement;

public class ProveedorCredEActivator implements BundleActivator {

    @Override
    public void start(BundleContext context) throws Exception {
        LazyElement.registerService(context, PProveedorCredE.class);
    }

    @Override
    public void stop(BundleContext context) throws Exception {
    }
}
