/*
 * Replaces a panel's contents with a centered HTML notice when JavaFX cannot run, leaving the
 * panel itself in place in the host.
 */
package jalralio.seventase.fx;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import jalralio.selemento.PanelElement;

/**
 * Aviso para los sistemas que no soportan JavaFX (Windows anterior a Vista).
 */
public class FXNotSupportedHelper {

    /**
     * Sustituye el contenido del panel por el aviso.
     */
    public static void setNotSupporte(PanelElement element) {
        // Clearing, switching to BorderLayout, and then calling revalidate and repaint make the
        // label fill the whole panel and remove the old components at once.
        element.removeAll();
        element.setLayout(new BorderLayout());
        element.add(new JLabel("<html><center>Este módulo requiere JavaFX, que no es compatible con su versión de Windows.<br>"
                + "Actualice a Windows Vista o posterior para usarlo.</center></html>", SwingConstants.CENTER));
        element.revalidate();
        element.repaint();
    }
}
