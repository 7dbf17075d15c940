/*
 * Base Swing panel that the host displays. Subclasses receive the EntityManagerFactory, react to
 * selection and focus, and read the action names that the host adds through getListaAcciones.
 */
package jalralio.selemento;

import java.util.ArrayList;

import javax.persistence.EntityManagerFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Elemento (panel) que el programa anfitrión muestra en su ventana principal.
 * El anfitrión le entrega la base de datos y las acciones que le autorizó.
 */
public abstract class PanelElement extends JPanel {

    ArrayList<String>               listaAcciones = new ArrayList<>();
    // Nombres de las acciones autorizadas por el anfitrión.

    /**
     * Ventana principal que contiene al panel (null mientras no esté en una).
     */
    public JFrame getMainFrame() {
        // Walks up the Swing component hierarchy to the nearest enclosing JFrame; the dialogs in
        // ReportBuilder use it as their parent.
        return (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, this);
    }

    /**
     * Lista de las acciones autorizadas; el anfitrión la llena.
     */
    public ArrayList<String> getListaAcciones() {
        // Returns the list itself rather than a copy, so the host's additions are seen by the
        // panel.
        return listaAcciones;
    }

    public abstract void initEntityManagerFactory(EntityManagerFactory emf);

    public abstract boolean isEmpty();

    public abstract void onSelected();

    public abstract void recuperarFocus();
}
