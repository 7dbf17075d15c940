/*
 * STAND-IN del programa anfitrión. La ventana principal, la barra de herramientas, la base de datos
 * y los permisos son del programa que carga este bundle, no de este proyecto; esta clase hace solo
 * su parte para que el panel corra: arranca Felix, instala y arranca el bundle, toma el panel del
 * servicio que registró el activador, abre la base de datos y lo muestra en una ventana.
 */
package jalralio.anfitrion;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.swing.ActionMap;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.apache.felix.framework.FrameworkFactory;
import org.jdesktop.application.Application;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;

import jalralio.selemento.FxElement;
import jalralio.selemento.PanelElement;

public class Anfitrion {

    public static final String[] ACCIONES = {"buscar", "limpiar", "configurar", "excel", "pdf", "verpdf", "imprimir", "png", "email"};

    public Framework                framework;
    public EntityManagerFactory     emf;
    public PanelElement             panel;
    public JFrame                   frame;

    /**
     * Arranca el programa: -Djalralio.bundle (el jar del bundle), -Djalralio.permisos (las acciones
     * concedidas) y cualquier propiedad de la unidad de persistencia se dan con -D.
     */
    public static Anfitrion iniciar() throws Exception {
        Anfitrion anfitrion = new Anfitrion();
        Platform.setImplicitExit(false);

        Map<String, String> config = new HashMap<>();
        config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Las bibliotecas y los tipos que el anfitrión comparte con el bundle vienen de su classpath.
        config.put("org.osgi.framework.bundle.parent", "framework");
        config.put("org.osgi.framework.bootdelegation", "javafx.*,com.sun.*,javax.*,net.sf.*,org.jdesktop.*,org.controlsfx.*,"
                + "jalralio.selemento,jalralio.seventase.*,jalralio.smodulos.*,jalralio.sutil.*,jalralio.system");
        anfitrion.framework = new FrameworkFactory().newFramework(config);
        anfitrion.framework.start();
        BundleContext context = anfitrion.framework.getBundleContext();
        context.installBundle(new File(System.getProperty("jalralio.bundle", "target/seproveedorcrede.jar")).toURI().toString()).start();

        anfitrion.emf = Persistence.createEntityManagerFactory("jalralio", System.getProperties());
        SwingUtilities.invokeAndWait(() -> anfitrion.mostrar(context));
        return anfitrion;
    }

    void mostrar(BundleContext context) {
        panel = context.getService(context.getServiceReference(PanelElement.class));
        frame = new JFrame("Estadísticas de proveedores");
        ActionMap acciones = Application.getInstance().getContext().getActionMap(panel.getClass(), panel);
        JToolBar barra = new JToolBar();
        Arrays.stream(ACCIONES).forEach(accion -> barra.add(acciones.get(accion)));
        frame.add(barra, BorderLayout.NORTH);
        frame.add(panel, BorderLayout.CENTER);

        panel.initEntityManagerFactory(emf);
        ((FxElement) panel).constructorFX();
        panel.getListaAcciones().addAll(Arrays.asList(System.getProperty("jalralio.permisos", "tabRecibido,tabAbono,tabRecibidoAbono").split(",")));
        // onSelected cambia los tabs de la escena: va en el hilo de JavaFX.
        Platform.runLater(panel::onSelected);

        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                cerrar();
            }
        });
        frame.setSize(1100, 700);
        frame.setVisible(true);
    }

    public void cerrar() {
        try {
            framework.stop();
            framework.waitForStop(10000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        emf.close();
        Platform.exit();
    }

    public static void main(String[] args) throws Exception {
        iniciar();
    }
}
