/*
 * Registers a PanelElement subclass as an OSGi service factory, so the instance is built by
 * reflection on the first getService call and then reused. Every requesting bundle gets the same
 * cached object, and ungetService leaves it in place, so the element lives as long as the
 * registration.
 */
package jalralio.selemento;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

/**
 * Registra un PanelElement como servicio cuyo objeto se crea
 * solo cuando el anfitrión lo pide por primera vez.
 */
public class LazyElement<T extends PanelElement> implements ServiceFactory<PanelElement> {

    Class<T>                        clase;
    // Clase del elemento.

    T                               elemento;
    // El elemento, una vez creado.

    LazyElement(Class<T> clase) {
        this.clase = clase;
    }

    public static <T extends PanelElement> ServiceRegistration<?> registerService(BundleContext context, Class<T> clase) {
        return context.registerService(PanelElement.class.getName(), new LazyElement<>(clase), null);
    }

    @Override
    public synchronized PanelElement getService(Bundle bundle, ServiceRegistration<PanelElement> registration) {
        // The synchronized check makes concurrent first requests build only one instance. The
        // class needs a usable no-argument constructor; any reflective failure is rethrown as
        // IllegalStateException.
        if (elemento == null) {
            try {
                elemento = clase.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return elemento;
    }

    @Override
    public void ungetService(Bundle bundle, ServiceRegistration<PanelElement> registration, PanelElement service) {
    }
}
