/*
 * Starts the program once per JVM on an in-memory H2 database that holds the schema and one
 * company row. It also installs a global AWT listener that catches every JDialog as it opens, so
 * no test blocks on a modal window. A caught dialog either gets the next Consumer queued in
 * respuestas, or has its message (or its title) recorded in mensajes and is then disposed. The
 * other helpers run work on the JavaFX thread and wait for it, fire panel actions through the
 * Swing ActionMap on the event thread, wait for a search to finish, set the tab, date and mode
 * controls, and run native SQL. Every helper that reads anfitrion needs iniciar to have run first.
 */
package jalralio;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.time.LocalDate;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import javax.persistence.EntityManager;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

import jalralio.anfitrion.Anfitrion;
import jalralio.selemento.FxElement;
import jalralio.seventase.reportes.InterfazFX;
import jalralio.sutil.fx.control.TabEnumerator;
import jalralio.sutil.fx.util.Enumerators.CreditoProveedor;
import jalralio.sutil.fx.util.Enumerators.Modo;

/**
 * El programa arrancado como lo arranca el ejemplo de anfitrión (una vez por JVM), sobre una base H2
 * en memoria. Cierra los diálogos que se abren y guarda sus mensajes; una prueba puede encolar la
 * respuesta al siguiente diálogo.
 */
public class Programa {

    /**
     * Null until iniciar runs, then shared by every test class in the JVM.
     */
    static Anfitrion anfitrion;
    /**
     * Written by the dialog listener on the AWT event thread and read by the test thread, hence
     * the copy-on-write list.
     */
    public static final List<String> mensajes = new CopyOnWriteArrayList<>();
    /**
     * FIFO: each dialog that opens takes at most one answer, in the order the answers were queued.
     */
    public static final Queue<Consumer<JDialog>> respuestas = new ConcurrentLinkedQueue<>();

    /**
     * Synchronized, so the null check and the startup happen only once even if two test classes
     * call this at the same time.
     */
    public static synchronized Anfitrion iniciar() throws Exception {
        if (anfitrion == null) {
            // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the JDBC connection below
            // closes, so the schema and company row are still there when the persistence unit
            // opens the same URL from the system properties.
            System.setProperty("javax.persistence.jdbc.url", "jdbc:h2:mem:pruebas;DB_CLOSE_DELAY=-1");
            // La empresa ya está cuando el panel lee su patrón de moneda.
            try (java.sql.Connection conexion = java.sql.DriverManager.getConnection("jdbc:h2:mem:pruebas;DB_CLOSE_DELAY=-1", "sa", "")) {
                conexion.createStatement().execute("RUNSCRIPT FROM 'classpath:/META-INF/esquema.sql'");
                conexion.createStatement().execute("INSERT INTO empresa (id, nombre, simbolo_moneda) VALUES (1, 'Ferretería La Prueba', '$')");
            }
            // Registered before the host starts, so dialogs shown during startup are caught as
            // well.
            Toolkit.getDefaultToolkit().addAWTEventListener(Programa::dialogo, AWTEvent.WINDOW_EVENT_MASK);
            anfitrion = Anfitrion.iniciar();
        }
        return anfitrion;
    }

    /**
     * Reacts only to WINDOW_OPENED events from a JDialog; other windows such as frames pass
     * through untouched.
     */
    static void dialogo(AWTEvent evento) {
        if (evento.getID() == WindowEvent.WINDOW_OPENED && evento.getSource() instanceof JDialog) {
            JDialog dialogo = (JDialog) evento.getSource();
            // poll removes the answer, so it applies to exactly one dialog; an empty queue gives
            // null and the default path.
            Consumer<JDialog> respuesta = respuestas.poll();
            if (respuesta != null) {
                respuesta.accept(dialogo);
            } else {
                // Dialogs without a JOptionPane, such as a file chooser, are recorded by their
                // title instead.
                JOptionPane opcion = buscar(dialogo, JOptionPane.class);
                mensajes.add(opcion == null ? dialogo.getTitle() : String.valueOf(opcion.getMessage()));
                // Disposing the dialog ends its modal loop, so the program code that showed it
                // carries on.
                dialogo.dispose();
            }
        }
    }

    /**
     * El primer componente de la clase dentro del contenedor.
     */
    public static <T> T buscar(Container contenedor, Class<T> clase) {
        // Depth-first and in component order: a matching container is returned before its children
        // are searched, and null comes back when nothing matches.
        for (Component componente : contenedor.getComponents()) {
            if (clase.isInstance(componente)) {
                return clase.cast(componente);
            }
            if (componente instanceof Container) {
                T encontrado = buscar((Container) componente, clase);
                if (encontrado != null) {
                    return encontrado;
                }
            }
        }
        return null;
    }

    public static InterfazFX interfaz() {
        // Requires the panel to be an FxElement, otherwise the cast throws ClassCastException.
        return ((FxElement) anfitrion.panel).getInterfaz();
    }

    public static <T> T fx(Callable<T> tarea) throws Exception {
        // get() blocks the caller until the task has run on the JavaFX thread, and rethrows its
        // exception wrapped in ExecutionException. Calling this from the JavaFX thread itself
        // would wait forever.
        FutureTask<T> futura = new FutureTask<>(tarea);
        Platform.runLater(futura);
        return futura.get();
    }

    public static void fx(Runnable tarea) throws Exception {
        fx(() -> {
            tarea.run();
            return null;
        });
    }

    /**
     * Ejecuta la acción del panel desde su ActionMap, como la barra de herramientas del anfitrión.
     */
    public static void accion(String nombre) throws Exception {
        // Runs on the event thread and waits for the action to finish. An unknown name gives a
        // null action, whose NullPointerException comes back as InvocationTargetException.
        SwingUtilities.invokeAndWait(() -> Application.getInstance().getContext().getActionMap(anfitrion.panel.getClass(), anfitrion.panel)
                .get(nombre).actionPerformed(new ActionEvent(anfitrion.panel, ActionEvent.ACTION_PERFORMED, nombre)));
    }

    /**
     * Espera a que termine la búsqueda (se quita el glass pane) y a que JavaFX procese lo pendiente.
     */
    public static void esperar() throws Exception {
        // Polls at most 600 times with 50 ms between polls, roughly 30 seconds, and then goes on
        // without failing even if the glass pane is still visible.
        for (int i = 0; i < 600 && anfitrion.frame.getGlassPane().isVisible(); i++) {
            Thread.sleep(50);
        }
        // Empty tasks flush what is already queued: the event thread first, then JavaFX twice, so
        // that anything the first JavaFX pass posts with runLater also runs before this method
        // returns.
        SwingUtilities.invokeAndWait(() -> { });
        fx(() -> { });
        fx(() -> { });
    }

    public static TabPane tabsModo() {
        // Assumes the mode TabPane is the first child of the interface root.
        return (TabPane) interfaz().getRoot().getChildrenUnmodifiable().get(0);
    }

    @SuppressWarnings("unchecked")
    public static <T> ChoiceBox<T> choice(Object elemento) {
        // Identifies a toolbar ChoiceBox by whether its items contain the given value. The element
        // type is not checked by the cast, and the method returns null if no box matches.
        for (Node nodo : interfaz().getToolBar().getChildren()) {
            if (nodo instanceof ChoiceBox && ((ChoiceBox<?>) nodo).getItems().contains(elemento)) {
                return (ChoiceBox<T>) nodo;
            }
        }
        return null;
    }

    /**
     * Elige el tab, el rango y el modo, y busca.
     */
    public static void buscar(CreditoProveedor seleccion, LocalDate inicio, LocalDate fin, Modo modo) throws Exception {
        // All control changes happen in one JavaFX task. Every tab must be a TabEnumerator, or the
        // cast throws.
        fx(() -> {
            for (Tab tab : tabsModo().getTabs()) {
                if (((TabEnumerator<?>) tab).getEnumerator() == seleccion) {
                    tabsModo().getSelectionModel().select(tab);
                }
            }
            interfaz().getPicker().getPickerInicio().setValue(inicio);
            interfaz().getPicker().getPickerFin().setValue(fin);
            Programa.<Modo>choice(Modo.AUTOMATICO).getSelectionModel().select(modo);
        });
        // Waiting before the action lets any work triggered by the control changes settle; waiting
        // after it lets the search itself finish.
        esperar();
        accion("buscar");
        esperar();
    }

    /**
     * Ejecuta el SQL con sus parámetros en una transacción.
     */
    public static void sql(String sql, Object... parametros) {
        // Each call gets its own EntityManager and transaction, and the finally block closes it
        // whether the update succeeds or throws.
        EntityManager em = anfitrion.emf.createEntityManager();
        try {
            em.getTransaction().begin();
            javax.persistence.Query consulta = em.createNativeQuery(sql);
            for (int i = 0; i < parametros.length; i++) {
                // Native query parameters are positional and 1-based, so parametros[0] binds to
                // the first ?.
                consulta.setParameter(i + 1, parametros[i]);
            }
            consulta.executeUpdate();
            em.getTransaction().commit();
        } finally {
            em.close();
        }
    }

    /**
     * Deja la base sin movimientos.
     */
    public static void vaciar() {
        // Only the movement tables are emptied; the company row inserted in iniciar stays.
        sql("DELETE FROM credito_recibido_proveedor");
        sql("DELETE FROM abono_proveedor");
    }
}
