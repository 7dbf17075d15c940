/*
 * Runs a SwingWorker while the given frame is covered by a translucent panel that shows a centered
 * message and optional icon and swallows mouse clicks. execute(Color, JFrame, String, Icon) moves
 * itself to the event thread, installs the panel once and starts the worker. done(), which
 * SwingWorker calls on the event thread, puts the previous glass pane back and logs any exception
 * from the background work.
 */
package jalralio.sutil.com;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * Hilo secundario que, mientras trabaja, cubre la ventana con un panel
 * translúcido con un mensaje y bloquea los clics.
 */
public abstract class GlassPaneWorker extends SwingWorker<Object, Object> {

    JFrame                          frame;
    // Ventana cubierta.

    Component                       glassAnterior;
    // Glass pane de la ventana antes de cubrirla.

    boolean                         iniciado;
    // Ya se cubrió la ventana: un hilo se ejecuta una sola vez.

    /**
     * Muestra el glass pane del color dado con el mensaje (y el icono, si hay) y ejecuta el hilo;
     * desde otro hilo lo hace en el de Swing.
     */
    public void execute(Color color, JFrame frame, String mensaje, Icon icono) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> execute(color, frame, mensaje, icono));
            return;
        }
        // A second call returns before touching the frame, so the cover is installed only once.
        if (iniciado) {
            return;
        }
        iniciado = true;
        this.frame = frame;
        if (frame != null) {
            // Painted by hand with the background color. Because the panel is not opaque, Swing
            // still paints what lies beneath it, so an alpha in the color lets the window show
            // through.
            JPanel glass = new JPanel(new BorderLayout()) {
                @Override
                protected void paintComponent(Graphics g) {
                    g.setColor(getBackground());
                    g.fillRect(0, 0, getWidth(), getHeight());
                }
            };
            glass.setOpaque(false);
            glass.setBackground(color);
            JLabel label = new JLabel(mensaje, icono, SwingConstants.CENTER);
            label.setFont(label.getFont().deriveFont(Font.BOLD, 16f));
            glass.add(label);
            // Registering an empty mouse listener makes the glass pane receive mouse events, so
            // they never reach the components below.
            glass.addMouseListener(new MouseAdapter() { });
            // The previous glass pane is saved so that done can restore it.
            glassAnterior = frame.getGlassPane();
            frame.setGlassPane(glass);
            glass.setVisible(true);
        }
        // With a null frame the work still runs, only without the cover.
        execute();
    }

    /**
     * Retira el glass pane y registra el error del hilo, si lo hubo.
     */
    @Override
    protected void done() {
        if (frame != null) {
            frame.getGlassPane().setVisible(false);
            frame.setGlassPane(glassAnterior);
        }
        // get rethrows a failure of doInBackground wrapped in ExecutionException. Here it is
        // logged, not rethrown, and the result is discarded.
        try {
            get();
        } catch (InterruptedException | ExecutionException ex) {
            Logger.getLogger(GlassPaneWorker.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
